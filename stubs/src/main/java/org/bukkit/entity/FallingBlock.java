// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.entity;

public interface FallingBlock extends Entity {
    void setDropItem(boolean drop);
    void setHurtEntities(boolean hurt);
}
