/*
 * Places the Moon variant of the magic tree by handing the whole job to MagicTreeMaterializer. It
 * passes the world's seed, UID and height range, the chunk, the reservation catalog, a read-only
 * view of the limited region and the site queue's capture sink. The reservation source comes from
 * MagicTreePlan for the same MOON variant.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Generation.GenerationReservations;

import java.util.Objects;
import java.util.Random;

import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

/** Populates the Moon Magic Tree variant and provides its reservation source; the Moon twin of EarthMagicTreePopulator. */
public final class MoonMagicTreePopulator extends BlockPopulator {
    /**
     * Passed on unchanged to MagicTreeMaterializer on each populate call.
     */
    private final GenerationReservations.Catalog catalog;

    public MoonMagicTreePopulator(GenerationReservations.Catalog catalog) {
        this.catalog = Objects.requireNonNull(catalog);
    }

    public static GenerationReservations.Source reservationSource() {
        return MagicTreePlan.reservationSource(MagicTreePlan.Variant.MOON);
    }

    @Override
    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random random,
                         int chunkX, int chunkZ, @NotNull LimitedRegion limitedRegion) {
        MagicTreeMaterializer.populate(
                MagicTreePlan.Variant.MOON,
                worldInfo.getSeed(),
                worldInfo.getUID(),
                worldInfo.getMinHeight(),
                worldInfo.getMaxHeight(),
                chunkX,
                chunkZ,
                catalog,
                new MagicTreeMaterializer.RegionAccess() {
                    // The materializer reaches the region only through these two reads and gets no
                    // write access through this adapter.
                    @Override
                    public boolean isInRegion(int x, int y, int z) {
                        return limitedRegion.isInRegion(x, y, z);
                    }

                    @Override
                    public String blockData(int x, int y, int z) {
                        // Block state comes back in getAsString's text form, such as
                        // minecraft:stone, rather than as a BlockData object.
                        return limitedRegion.getBlockData(x, y, z).getAsString();
                    }
                },
                MagicTreeSiteQueue.captureSink());
    }
}
