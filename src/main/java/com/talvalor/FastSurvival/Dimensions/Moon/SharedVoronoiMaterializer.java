/*
 * Writes a lake blueprint into a region on an all-or-nothing basis. The first pass checks every
 * placement and the second pass writes them, so a failed check leaves the region untouched.
 * Materials pass as name strings through Region.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import java.util.Set;

/**
 * Applies a shared acid lake blueprint only over replaceable blocks.
 */
public final class SharedVoronoiMaterializer {

    private static final Set<String> REPLACEABLE = Set.of(
            "AIR", "CAVE_AIR", "VOID_AIR", "LIME_STAINED_GLASS",
            "GREEN_STAINED_GLASS", "LAVA",
            "LIME_STAINED_GLASS_PANE", "GREEN_STAINED_GLASS_PANE");

    private SharedVoronoiMaterializer() {
    }

    public static boolean apply(SharedVoronoiPlan.Blueprint plan, Region region,
            int minHeight, int maxHeight) {
        for (SharedVoronoiPlan.Placement placement : plan.placements()) {
            SharedVoronoiPlan.Position p = placement.position();
            // Math.floorDiv maps negative coordinates correctly, so x = -1 falls in chunk -1. Each
            // position must also lie within [minHeight, maxHeight) and inside the region.
            if (Math.floorDiv(p.x(), 16) != plan.ownerChunkX()
                    || Math.floorDiv(p.z(), 16) != plan.ownerChunkZ()
                    || p.y() < minHeight || p.y() >= maxHeight
                    || !region.contains(p.x(), p.y(), p.z())) {
                return false;
            }
            // Only air variants, lava and the lake glass kinds may be overwritten.
            if (!REPLACEABLE.contains(region.material(p.x(), p.y(), p.z()))) {
                return false;
            }
        }
        for (SharedVoronoiPlan.Placement placement : plan.placements()) {
            SharedVoronoiPlan.Position p = placement.position();
            region.set(p.x(), p.y(), p.z(), placement.material());
        }
        // An empty blueprint reports false even though no check failed.
        return !plan.placements().isEmpty();
    }

    public interface Region {
        boolean contains(int x, int y, int z);
        String material(int x, int y, int z);
        void set(int x, int y, int z, String material);
    }
}
