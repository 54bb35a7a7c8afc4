// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.entity;

public interface Projectile extends Entity {
    LivingEntity getShooter();
    void setShooter(LivingEntity shooter);
}
