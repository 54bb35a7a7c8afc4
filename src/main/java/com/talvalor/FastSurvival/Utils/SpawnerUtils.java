package com.talvalor.FastSurvival.Utils;

import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;

/**
 * Utility helpers for operating on spawner blocks.
 */
public final class SpawnerUtils {

    private SpawnerUtils() {
    }

    /**
     * Queues a spawner update to the given entity type.
     *
     * @param block the spawner block
     * @param type the mob type to assign
     */
    public static void setSpawnedType(Block block, EntityType type) {
        // The type is handed to GeneratedBlockStateQueue instead of being set on the block here.
        GeneratedBlockStateQueue.queueSpawner(block, type);
    }
}
