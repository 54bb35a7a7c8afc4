// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public interface CreatureSpawner extends TileState {
    EntityType getSpawnedType();
    void setSpawnedType(EntityType type);
}
