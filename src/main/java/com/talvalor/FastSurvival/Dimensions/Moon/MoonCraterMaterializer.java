/*
 * Writes a crater blueprint into a region only after every check passes: the block at surfaceY - 1
 * under the crater centre must be white concrete powder, and each placement must lie inside the
 * region, from minHeight inclusive to maxHeight exclusive, on a block that is natural or already
 * holds the planned material. Any failed check returns false before a single set call.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import java.util.Set;

/** Transactional crater writer: every placement is checked before any block is set. */
public final class MoonCraterMaterializer {
    /**
     * Blocks a crater may overwrite; any other block stops the crater unless it already holds the
     * planned material.
     */
    private static final Set<String> NATURAL = Set.of(
            "AIR", "CAVE_AIR", "VOID_AIR", "WHITE_CONCRETE", "WHITE_CONCRETE_POWDER",
            "STONE", "DIAMOND_ORE", "IRON_ORE", "GOLD_ORE", "COPPER_ORE", "DEEPSLATE_COPPER_ORE", "RAW_COPPER_BLOCK");

    private MoonCraterMaterializer() {}

    public interface Region {
        boolean contains(int x, int y, int z);
        String material(int x, int y, int z);
        void set(int x, int y, int z, String material);
    }

    public static boolean apply(MoonCraterPlan.Blueprint plan, Region region, int minHeight, int maxHeight) {
        MoonCraterPlan.Candidate candidate = plan.candidate();
        if (!region.contains(candidate.x(), plan.surfaceY() - 1, candidate.z())
                || !region.material(candidate.x(), plan.surfaceY() - 1, candidate.z()).equals("WHITE_CONCRETE_POWDER")) return false;
        for (MoonCraterPlan.Placement placement : plan.placements()) {
            MoonCraterPlan.Position p = placement.position();
            if (p.y() < minHeight || p.y() >= maxHeight || !region.contains(p.x(), p.y(), p.z())) return false;
            String current = region.material(p.x(), p.y(), p.z());
            if (!NATURAL.contains(current) && !current.equals(placement.material())) return false;
        }
        for (MoonCraterPlan.Placement placement : plan.placements()) {
            MoonCraterPlan.Position p = placement.position();
            region.set(p.x(), p.y(), p.z(), placement.material());
        }
        return true;
    }
}
