/*
 * Populates one Sky chunk with icy arches by handing everything to IcyArchMaterializer: the
 * world's seed, identity and height range, the chunk's coordinates, the reservation catalog, a
 * terrain sampler, a view of the region that answers bounds checks and reads blocks, and
 * GeneratedChunkSliceQueue::submit as the sink for the work it produces.
 */
package com.talvalor.FastSurvival.Dimensions.Sky;

import com.talvalor.FastSurvival.Generation.GeneratedChunkSliceQueue;
import com.talvalor.FastSurvival.Generation.GenerationReservations;

import java.util.Objects;
import java.util.Random;

import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

/** Populates icy arches through IcyArchMaterializer and provides their reservation source. */
public final class IcyArchPopulator extends BlockPopulator {
    private final GenerationReservations.Catalog catalog;
    /**
     * A private generator used only to sample columns; SkyChunkGenerator keeps its noise in a
     * static cache keyed by seed, so this samples the same terrain as the world's own generator.
     */
    private final SkyChunkGenerator terrain = new SkyChunkGenerator();

    public IcyArchPopulator(GenerationReservations.Catalog catalog) {
        this.catalog = Objects.requireNonNull(catalog);
    }

    public static GenerationReservations.Source reservationSource() {
        return IcyArchPlan.reservationSource();
    }

    @Override
    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random random,
                         int chunkX, int chunkZ, @NotNull LimitedRegion limitedRegion) {
        IcyArchMaterializer.populate(worldInfo.getSeed(), worldInfo.getUID(), worldInfo.getMinHeight(),
                worldInfo.getMaxHeight(), chunkX, chunkZ, catalog, terrain,
                new IcyArchMaterializer.RegionAccess() {
                    @Override
                    public boolean isInRegion(int x, int y, int z) {
                        return limitedRegion.isInRegion(x, y, z);
                    }

                    @Override
                    public String blockData(int x, int y, int z) {
                        // Hands the materializer each block as its string form rather than a
                        // BlockData.
                        return limitedRegion.getBlockData(x, y, z).getAsString();
                    }
                },
                GeneratedChunkSliceQueue::submit);
    }
}
