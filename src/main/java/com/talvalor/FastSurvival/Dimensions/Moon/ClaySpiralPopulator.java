/*
 * Generates the clay spiral structure during chunk population, with ClaySpiralMaterializer doing
 * the per-chunk building. reservationSource describes the spiral to the reservation system: a
 * candidate owned by a chunk, with a footprint of one-column rectangles. When a catalog is
 * supplied, populate first confirms that the chunk has a candidate the catalog accepts. It then
 * hands the work to DurablePopulation.capture, which runs populateStaged on the region it
 * provides. LimitedRegionAccess translates between Bukkit materials and the materializer's block
 * categories.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Generation.DurablePopulation;
import com.talvalor.FastSurvival.Generation.GenerationReservations;

import java.util.HashSet;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

public class ClaySpiralPopulator extends BlockPopulator {

    /**
     * This field is null when the no-argument constructor is used. That disables the acceptance
     * check in populate.
     */
    private final GenerationReservations.Catalog reservations;

    /**
     * Builds a new Source on every call, so populate builds it twice per chunk when a catalog is
     * set. The factory yields empty whenever ClaySpiralPlan has no candidate for the owner chunk.
     */
    public static GenerationReservations.Source reservationSource() {
        return new GenerationReservations.Source(
                GenerationReservations.Feature.CLAY_SPIRAL,
                new GenerationReservations.Rectangle(-10, -10, 25, 25),
                (worldSeed, ownerChunkX, ownerChunkZ) -> ClaySpiralPlan
                        .candidate(worldSeed, ownerChunkX, ownerChunkZ)
                        .map(candidate -> {
                            // The set merges the columns the spiral may build on with the columns
                            // it may read. A column that appears in both footprints therefore
                            // produces only one rectangle.
                            var columns = new HashSet<>(ClaySpiralPlan.possibleHorizontalFootprint(candidate));
                            columns.addAll(ClaySpiralPlan.possibleReadFootprint(candidate));
                            // Each column becomes a degenerate rectangle whose two corners are the
                            // same x,z point.
                            var footprint = columns.stream()
                                    .map(column -> new GenerationReservations.Rectangle(
                                            column.x(), column.z(), column.x(), column.z()))
                                    .toList();
                            // The instance pairs the feature with a fixed 1 and "structure" plus
                            // the owner chunk. Its priority comes from the candidate itself.
                            return new GenerationReservations.Reservation(
                                    new GenerationReservations.Instance(
                                            GenerationReservations.Feature.CLAY_SPIRAL, 1,
                                            ownerChunkX, ownerChunkZ, "structure"),
                                    candidate.priority(), footprint);
                        }));
    }

    /**
     * Without a catalog, every chunk goes straight to capture with no reservation arbitration.
     */
    public ClaySpiralPopulator() {
        this(null);
    }

    public ClaySpiralPopulator(GenerationReservations.Catalog reservations) {
        this.reservations = reservations;
    }

    @Override
    public void populate(@NotNull WorldInfo worldInfo,
                         @NotNull Random random,
                         int chunkX,
                         int chunkZ,
                         @NotNull LimitedRegion limitedRegion) {
        // A chunk that owns no candidate, or whose candidate the catalog rejects against other
        // features, returns before any block is read or written.
        if (reservations != null) {
            var candidate = reservationSource().factory()
                    .candidate(worldInfo.getSeed(), chunkX, chunkZ);
            if (candidate.isEmpty()
                    || !reservations.acceptsOtherFeatures(worldInfo.getSeed(), candidate.get())) {
                return;
            }
        }
        // The same Source is passed to capture, so the staged write is associated with this
        // feature's reservation data.
        DurablePopulation.capture(worldInfo, chunkX, chunkZ, limitedRegion,
                reservationSource(),
                stagedRegion -> populateStaged(worldInfo, random, chunkX, chunkZ, stagedRegion));
    }

    private void populateStaged(@NotNull WorldInfo worldInfo,
                                @NotNull Random random,
                                int chunkX,
                                int chunkZ,
                                @NotNull LimitedRegion limitedRegion) {
        // World seed and height bounds are forwarded unchanged, and the region is wrapped so the
        // materializer sees only its own block categories.
        ClaySpiralMaterializer.populate(
                worldInfo.getSeed(),
                worldInfo.getMinHeight(),
                worldInfo.getMaxHeight(),
                chunkX,
                chunkZ,
                new LimitedRegionAccess(limitedRegion));
    }

    private record LimitedRegionAccess(LimitedRegion region)
            implements ClaySpiralMaterializer.RegionAccess {

        @Override
        public boolean isInRegion(int x, int y, int z) {
            return region.isInRegion(x, y, z);
        }

        @Override
        public int getHighestBlockYAt(int x, int z) {
            return region.getHighestBlockYAt(x, z);
        }

        @Override
        public ClaySpiralMaterializer.ExistingBlock getBlock(int x, int y, int z) {
            // Plain AIR is told apart from other air materials, which Bukkit's isAir also reports,
            // such as cave or void air. Lime stained glass has a category of its own, and
            // everything else is OTHER.
            var material = region.getType(x, y, z);
            if (material == Material.AIR) return ClaySpiralMaterializer.ExistingBlock.AIR;
            if (material.isAir()) return ClaySpiralMaterializer.ExistingBlock.OTHER_AIR;
            if (material == Material.LIME_STAINED_GLASS) {
                return ClaySpiralMaterializer.ExistingBlock.LIME_STAINED_GLASS;
            }
            return ClaySpiralMaterializer.ExistingBlock.OTHER;
        }

        @Override
        public void setBlock(int x, int y, int z, ClaySpiralPlan.BlockMaterial material) {
            // The switch expression over the plan's enum must be exhaustive, so a new plan
            // material without a case here fails to compile. Each constant maps to the same-named
            // Bukkit material.
            region.setType(x, y, z, switch (material) {
                case WHITE_CONCRETE -> Material.WHITE_CONCRETE;
                case LIGHT_GRAY_CONCRETE -> Material.LIGHT_GRAY_CONCRETE;
                case LIME_STAINED_GLASS -> Material.LIME_STAINED_GLASS;
                case LIME_CONCRETE -> Material.LIME_CONCRETE;
            });
        }
    }
}
