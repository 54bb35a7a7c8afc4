// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
    void setFuseTicks(int ticks);
    int getFuseTicks();
    void setYield(float yield);
    float getYield();
    Entity getSource();
}
