/*
 * A block populator whose populate hook is called with a chunk's coordinates and limited region,
 * and leaves that region unchanged.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import java.util.Random;

import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

public class AdvancedBasePopulator extends BlockPopulator {

    @Override
    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ, @NotNull LimitedRegion limitedRegion) {
    }
}
