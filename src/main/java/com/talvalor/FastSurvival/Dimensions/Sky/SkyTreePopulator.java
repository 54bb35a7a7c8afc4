/*
 * Turns reserved sky trees into this chunk's share of blocks. For each tree reservation whose area
 * meets the chunk and that the constructor's catalog accepts, it rebuilds the candidate, resolves
 * the whole tree blueprint against the sky terrain, and has TargetChunkMaterializer cut out this
 * chunk's slice and send it to GeneratedChunkSliceQueue. Every chunk a tree reaches resolves that
 * tree on its own from the seed, so each slice comes from the same plan.
 */
package com.talvalor.FastSurvival.Dimensions.Sky;

import com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo.MissileSiloMaterializer;
import com.talvalor.FastSurvival.Generation.ChunkBlueprint;
import com.talvalor.FastSurvival.Generation.GeneratedChunkSliceQueue;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Generation.TargetChunkMaterializer;

import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

/**
 * Resolves every accepted sky tree that reaches the chunk with SkyTreePlan and queues this
 * chunk's slice; a tree that does not fit is skipped whole.
 */
public final class SkyTreePopulator extends BlockPopulator {
    private final GenerationReservations.Catalog catalog;
    private final SkyChunkGenerator terrain;

    public SkyTreePopulator(GenerationReservations.Catalog catalog, SkyChunkGenerator terrain) {
        this.catalog = Objects.requireNonNull(catalog);
        this.terrain = Objects.requireNonNull(terrain);
    }

    public static GenerationReservations.Source reservationSource() {
        return SkyTreePlan.reservationSource();
    }

    @Override
    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random random,
                         int chunkX, int chunkZ, @NotNull LimitedRegion limitedRegion) {
        long seed = worldInfo.getSeed();
        int minHeight = worldInfo.getMinHeight(), maxHeight = worldInfo.getMaxHeight();
        // Inclusive block bounds of this chunk: chunk (2, -1) gives x 32..47 and z -16..-1.
        GenerationReservations.Rectangle chunk = new GenerationReservations.Rectangle(chunkX * 16, chunkZ * 16,
                chunkX * 16 + 15, chunkZ * 16 + 15);
        // A catalog of the tree source alone lists every tree whose footprint touches the chunk;
        // whether each one may be built is then decided by the catalog given to the constructor.
        GenerationReservations.Catalog owners = new GenerationReservations.Catalog(List.of(reservationSource()), List.of());
        for (GenerationReservations.Reservation reservation : owners.intersecting(seed, chunk)) {
            if (!catalog.accepts(seed, reservation)) continue;
            // The reservation came from SkyTreePlan's own source for this owner chunk, so
            // orElseThrow fails only if the plan and its source disagree.
            SkyTreePlan.Candidate candidate = SkyTreePlan.candidate(seed, reservation.instance().ownerChunkX(),
                    reservation.instance().ownerChunkZ()).orElseThrow();
            ChunkBlueprint blueprint;
            // resolve reports a tree that does not fit with IllegalArgumentException; skipping it
            // here drops the whole tree from this chunk, as it is dropped in any other chunk that
            // resolves it the same way.
            try {
                blueprint = SkyTreePlan.resolve(seed, candidate, minHeight, maxHeight, terrain);
            } catch (IllegalArgumentException rejected) {
                continue;
            }
            TargetChunkMaterializer.submit(blueprint, worldInfo.getUID(), chunkX, chunkZ, minHeight, maxHeight,
                    SkyTreePlan.MAX_SLICE_BLOCKS, TargetChunkMaterializer.Region.of(limitedRegion),
                    (position, data) -> MissileSiloMaterializer.natural(position, data,
                            (x, z) -> terrain.sampleTerrainColumn(seed, x, z, minHeight, maxHeight)),
                    GeneratedChunkSliceQueue::submit);
        }
    }
}
