// Stand-in for Paper's server (see README): entities with location, velocity, gravity and persistent data.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

class EntityImpl implements Entity {
    final EntityType type;
    UUID uuid = UUID.randomUUID();
    WorldImpl world;
    Location location;
    Vector velocity = new Vector();
    boolean gravity = true, onGround, dead, removed;
    String customName;
    PdcImpl pdc = new PdcImpl();

    EntityImpl(EntityType type, Location location) {
        this.type = type;
        this.world = (WorldImpl) location.getWorld();
        this.location = location.clone();
    }

    int chunkX() { return location.getBlockX() >> 4; }
    int chunkZ() { return location.getBlockZ() >> 4; }
    StandinServer server() { return world.server; }

    /** One tick of motion: velocity moves the entity, gravity pulls it, solid ground stops the fall. */
    void tick() {
        if (onGround && !world.getBlockAt(location.clone().add(0, -0.5, 0)).getType().isSolid()) onGround = false;
        if (gravity && !onGround) velocity.setY(velocity.getY() - 0.08);
        if (velocity.lengthSquared() == 0) return;
        Location next = location.clone().add(velocity);
        boolean landed = velocity.getY() < 0 && world.getBlockAt(next).getType().isSolid();
        if (landed) {
            next.setY(Math.floor(next.getY()) + 1);
            velocity.setY(0);
        }
        onGround = landed;
        location = next;
        velocity.multiply(0.98);
        if (landed) collide();
    }

    /** Called when the entity lands on a solid block. */
    void collide() { }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return world; }
    @Override public Server getServer() { return world.server; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    /**
     * Always returns true and moves the entity even after it was removed, while Bukkit returns
     * false for a removed entity.
     */
    @Override public boolean teleport(Location target) {
        WorldImpl to = (WorldImpl) target.getWorld();
        to.loadedChunk(target.getBlockX() >> 4, target.getBlockZ() >> 4);
        if (to != world) {
            world.entityMap().remove(uuid);
            to.entityMap().put(uuid, this);
            world = to;
        }
        location = target.clone();
        return true;
    }

    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector v) { velocity = v.clone(); onGround = false; }
    @Override public void setGravity(boolean g) { gravity = g; }
    @Override public boolean isOnGround() { return onGround; }

    @Override public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> near = new ArrayList<>(world.getNearbyEntities(location, x, y, z));
        near.remove(this);
        return near;
    }

    @Override public String getCustomName() { return customName; }
    @Override public void setCustomName(String name) { customName = name; }
    @Override public boolean isDead() { return dead || removed; }
    @Override public boolean isValid() { return !dead && !removed && world.isChunkLoaded(chunkX(), chunkZ()); }
    @Override public void remove() { remove(EntityRemoveEvent.Cause.PLUGIN); }

    void remove(EntityRemoveEvent.Cause cause) {
        if (removed) return;
        removed = true;
        world.entityMap().remove(uuid);
        server().callEvent(new EntityRemoveEvent(this, cause));
    }

    void save(ConfigurationSection out) {
        out.set("type", type.name());
        out.set("uuid", uuid.toString());
        out.set("x", location.getX());
        out.set("y", location.getY());
        out.set("z", location.getZ());
        if (customName != null) out.set("name", customName);
        out.set("pdc", pdc.save());
    }

    void load(ConfigurationSection in) {
        uuid = UUID.fromString(in.getString("uuid"));
        customName = in.getString("name");
        pdc = PdcImpl.load(in.getStringList("pdc"));
    }

    /** A line the console's "entities" verb prints. */
    String describe() {
        return type + (customName == null ? "" : " \"" + customName + "\"") + " at " + Math.round(location.getX() * 10) / 10.0
                + " " + Math.round(location.getY() * 10) / 10.0 + " " + Math.round(location.getZ() * 10) / 10.0;
    }

    @Override public String toString() { return describe(); }
}
