/*
 * Places one crater per owning chunk. It rebuilds the chunk's crater candidate from the world seed
 * and lets the reservation catalog veto it. It then plans the crater against surface heights
 * sampled from the chunk generator and writes it through DurablePopulation into a staged region.
 * The candidate depends only on seed and chunk, so reservationSource() and populate() work from
 * the same reservation.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Generation.DurablePopulation;
import com.talvalor.FastSurvival.Generation.GenerationReservations;

import java.util.Objects;
import java.util.Optional;
import java.util.Random;

import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

/** Digs the crater a chunk owns, its surface from the generator's terrain, staged through DurablePopulation. */
public final class MoonCraterPopulator extends BlockPopulator {
    /**
     * Read only to sample terrain columns, so surface heights are known even for columns outside
     * the limited region.
     */
    private final MoonChunkGenerator terrain;
    private final GenerationReservations.Catalog catalog;

    public MoonCraterPopulator(MoonChunkGenerator terrain, GenerationReservations.Catalog catalog) {
        this.terrain = Objects.requireNonNull(terrain);
        this.catalog = Objects.requireNonNull(catalog);
    }

    /** The crater's centre lies in its owner chunk and its radius is at most 16. */
    public static GenerationReservations.Source reservationSource() {
        // The rectangle is taken relative to the owner chunk: a centre at 0..15 widened by a
        // radius of up to 16 gives -16..31 on each axis.
        return new GenerationReservations.Source(GenerationReservations.Feature.MOON_CRATER,
                new GenerationReservations.Rectangle(-16, -16, 31, 31),
                (seed, chunkX, chunkZ) -> MoonCraterPlan.candidate(seed, chunkX, chunkZ).map(MoonCraterPlan.Candidate::reservation));
    }

    @Override
    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ,
                         @NotNull LimitedRegion limitedRegion) {
        long seed = worldInfo.getSeed();
        Optional<MoonCraterPlan.Candidate> candidate = MoonCraterPlan.candidate(seed, chunkX, chunkZ);
        // Stops when no crater falls in this chunk or the catalog turns down its reservation.
        if (candidate.isEmpty() || !catalog.accepts(seed, candidate.get().reservation())) {
            return;
        }
        // The surface Y at (x, z) is one below the first air block of the generator's column
        // there.
        Optional<MoonCraterPlan.Blueprint> plan = MoonCraterPlan.plan(seed, chunkX, chunkZ,
                (x, z) -> terrain.sampleTerrainColumn(seed, x, z, worldInfo.getMinHeight(), worldInfo.getMaxHeight()).firstAirY() - 1,
                worldInfo.getMinHeight(), worldInfo.getMaxHeight());
        if (plan.isEmpty()) {
            return;
        }
        // The materializer writes into the staged view, wrapped as a MaterialRegion, rather than
        // straight into limitedRegion.
        DurablePopulation.capture(worldInfo, chunkX, chunkZ, limitedRegion, reservationSource(),
                staged -> MoonCraterMaterializer.apply(plan.get(),
                        new MaterialRegion(staged), worldInfo.getMinHeight(), worldInfo.getMaxHeight()));
    }
}
