// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

public interface Entity extends PersistentDataHolder {
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    Server getServer();
    boolean teleport(Location location);
    Vector getVelocity();
    void setVelocity(Vector velocity);
    void setGravity(boolean gravity);
    boolean isOnGround();
    List<Entity> getNearbyEntities(double x, double y, double z);
    String getCustomName();
    void setCustomName(String name);
    boolean isDead();
    boolean isValid();
    void remove();
}
