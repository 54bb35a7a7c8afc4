/*
 * Recolors terracotta in the low layers of each generated chunk. Every block whose material name
 * ends in "_TERRACOTTA" between y 0 and y 64 becomes cyan below y 16 and white from y 16 up.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import java.util.Random;

import org.bukkit.Material;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;

public final class ClayColorPopulator extends BlockPopulator {

    @Override
    public void populate(WorldInfo worldInfo, Random random,
                         int chunkX, int chunkZ, LimitedRegion limitedRegion) {
        // Math.multiplyExact throws ArithmeticException on overflow, so the chunk origin never
        // wraps around. For example, chunk -3 starts at x -48.
        int startX = Math.multiplyExact(chunkX, 16);
        int startZ = Math.multiplyExact(chunkZ, 16);
        for (int x = startX; x < startX + 16; x++) {
            for (int z = startZ; z < startZ + 16; z++) {
                // The loop is clamped to the world's height range. With a world spanning -64..320,
                // y runs 0..63, and blocks below 0 are never touched.
                for (int y = Math.max(0, worldInfo.getMinHeight());
                     y < Math.min(64, worldInfo.getMaxHeight()); y++) {
                    Material type = limitedRegion.getType(x, y, z);
                    if (type == Material.WHITE_TERRACOTTA
                            || type.name().endsWith("_TERRACOTTA")) {
                        limitedRegion.setType(x, y, z, y < 16
                                ? Material.CYAN_TERRACOTTA
                                : Material.WHITE_TERRACOTTA);
                    }
                }
            }
        }
    }
}
