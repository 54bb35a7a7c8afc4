/*
 * Places acid bubbles over the lakes that the shared Voronoi layout assigns to a chunk. The lake
 * list is computed once per populate call and feeds both the reservation and the plan.
 * reservationSource() builds its reservation from the same layout call, so the catalog and the
 * populator judge the same reservation. Heights come from the generator's terrain columns, and
 * nothing is staged when the plan has no placements.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Generation.DurablePopulation;
import com.talvalor.FastSurvival.Generation.GenerationReservations;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;

import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

/**
 * Adds the acid bubbles over the lakes of the shared Voronoi layout. Lake heights come from the
 * generator, since a lake's centre may lie outside the region.
 */
public final class SampleSharedVoronoiPopulator extends BlockPopulator {
    /**
     * Samples surface heights from the generator, which works even for lakes whose centre lies
     * outside the limited region.
     */
    private final MoonChunkGenerator terrain;
    private final GenerationReservations.Catalog catalog;

    public SampleSharedVoronoiPopulator(MoonChunkGenerator terrain, GenerationReservations.Catalog catalog) {
        this.terrain = Objects.requireNonNull(terrain);
        this.catalog = Objects.requireNonNull(catalog);
    }

    public static GenerationReservations.Source reservationSource() {
        // The reserved area is the owner chunk itself, 0..15 on each axis.
        return new GenerationReservations.Source(GenerationReservations.Feature.SHARED_VORONOI,
                new GenerationReservations.Rectangle(0, 0, 15, 15),
                (seed, chunkX, chunkZ) -> SharedVoronoiPlan.reservation(seed, chunkX, chunkZ,
                        SharedVoronoiLayout.lakes(seed, chunkX, chunkZ)));
    }

    @Override
    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ,
                         @NotNull LimitedRegion limitedRegion) {
        long seed = worldInfo.getSeed();
        List<SharedVoronoiPlan.Lake> lakes = SharedVoronoiLayout.lakes(seed, chunkX, chunkZ);
        Optional<GenerationReservations.Reservation> reservation = SharedVoronoiPlan.reservation(seed, chunkX, chunkZ, lakes);
        // Stops when the layout gives this chunk no reservation or the catalog rejects it.
        if (reservation.isEmpty() || !catalog.accepts(seed, reservation.get())) {
            return;
        }
        // The surface height at (x, z) is the Y just below the first air block of the generator's
        // column there.
        SharedVoronoiPlan.Blueprint plan = SharedVoronoiPlan.plan(seed, chunkX, chunkZ, lakes,
                (x, z) -> terrain.sampleTerrainColumn(seed, x, z, worldInfo.getMinHeight(), worldInfo.getMaxHeight()).firstAirY() - 1,
                worldInfo.getMinHeight(), worldInfo.getMaxHeight());
        // A plan with no placements stops here, before DurablePopulation.capture runs.
        if (plan.placements().isEmpty()) {
            return;
        }
        // Writes through a MaterialRegion over the staged region rather than into limitedRegion.
        DurablePopulation.capture(worldInfo, chunkX, chunkZ, limitedRegion, reservationSource(),
                staged -> SharedVoronoiMaterializer.apply(plan,
                        new MaterialRegion(staged), worldInfo.getMinHeight(), worldInfo.getMaxHeight()));
    }
}
