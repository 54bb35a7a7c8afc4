/*
 * Places at most one clay spiral per call by asking ClaySpiralPlan for the chunk's candidate and
 * dropping it unless it beats every overlapping neighbour. It then reads the surface at the center
 * column to fix centerY, and picks the lime variant when the block under that surface reads as
 * LIME_STAINED_GLASS. Every placement is checked before any write, so a spiral is either written
 * in full or not at all, except for positions that already hold something other than AIR.
 * RegionAccess carries all block reads and writes, so this logic runs against any region view that
 * implements it.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Applies {@link ClaySpiralPlan} through a region view, writing only into air blocks. */
final class ClaySpiralMaterializer {

    /**
     * Classification of a block read through RegionAccess: AIR and OTHER_AIR both count as empty
     * when testing the ground under the center, but only AIR is ever overwritten.
     */
    enum ExistingBlock {
        AIR,
        OTHER_AIR,
        LIME_STAINED_GLASS,
        OTHER
    }

    interface RegionAccess {
        boolean isInRegion(int x, int y, int z);

        int getHighestBlockYAt(int x, int z);

        ExistingBlock getBlock(int x, int y, int z);

        void setBlock(int x, int y, int z, ClaySpiralPlan.BlockMaterial blockMaterial);
    }

    private ClaySpiralMaterializer() {
    }

    /**
     * worldMinHeight is inclusive and worldMaxHeight exclusive, matching isVerticallyValid; region
     * must cover the candidate's center column or the call returns without writing.
     */
    static void populate(long worldSeed, int worldMinHeight, int worldMaxHeight,
                         int chunkX, int chunkZ, RegionAccess region) {
        Optional<ClaySpiralPlan.Candidate> potentialCandidate = ClaySpiralPlan.candidate(worldSeed, chunkX, chunkZ);
        if (potentialCandidate.isEmpty()) return;
        ClaySpiralPlan.Candidate candidate = potentialCandidate.get();
        if (!ClaySpiralPlan.winsArbitration(worldSeed, candidate)) return;

        // The center column must be inside the region before getHighestBlockYAt is asked about it.
        if (!region.isInRegion(candidate.centerX(), worldMinHeight, candidate.centerZ())) return;

        // Relative vertical offsets are resolved from the surface at the center column.
        int centerY = region.getHighestBlockYAt(candidate.centerX(), candidate.centerZ());
        
        // The block just below the surface is the ground the spiral stands on, e.g. centerY 64
        // reads y 63, which must itself lie within the world's height bounds.
        int underY = centerY - 1;
        if (!isVerticallyValid(worldMinHeight, worldMaxHeight, centerY)
                || !isVerticallyValid(worldMinHeight, worldMaxHeight, underY)
                || !region.isInRegion(candidate.centerX(), underY, candidate.centerZ())) return;

        ExistingBlock underneath = region.getBlock(candidate.centerX(), underY, candidate.centerZ());
        // A spiral is never started over an empty column, so it only rests on something solid.
        if (underneath == ExistingBlock.AIR || underneath == ExistingBlock.OTHER_AIR) return;

        // Lime glass under the center switches resolve to the lime concrete/glass mix instead of
        // the candidate's ordinary concrete.
        boolean isUnderwater = underneath == ExistingBlock.LIME_STAINED_GLASS;
        ClaySpiralPlan.Blueprint blueprint = ClaySpiralPlan.resolve(candidate, centerY, isUnderwater);
        List<ClaySpiralPlan.Placement> writablePlacements = new ArrayList<>();
        for (ClaySpiralPlan.Placement placement : blueprint.placements()) {
            ClaySpiralPlan.BlockCoordinate block = placement.coordinate();
            // The whole spiral is skipped if any placement lies outside the writable region.
            if (!isVerticallyValid(worldMinHeight, worldMaxHeight, block.y())
                    || !region.isInRegion(block.x(), block.y(), block.z())) return;
            
            if (region.getBlock(block.x(), block.y(), block.z()) == ExistingBlock.AIR) {
                writablePlacements.add(placement);
            }
        }

        for (ClaySpiralPlan.Placement placement : writablePlacements) {
            ClaySpiralPlan.BlockCoordinate block = placement.coordinate();
            // The position is read again just before writing, so only a block that still reads AIR
            // at write time is replaced.
            if (region.getBlock(block.x(), block.y(), block.z()) == ExistingBlock.AIR) {
                region.setBlock(block.x(), block.y(), block.z(), placement.material());
            }
        }
    }

    /**
     * Minimum inclusive, maximum exclusive: with bounds 0 and 256, y 255 passes and y 256 fails.
     */
    private static boolean isVerticallyValid(int minimum, int maximum, int y) {
        return y >= minimum && y < maximum;
    }
}
