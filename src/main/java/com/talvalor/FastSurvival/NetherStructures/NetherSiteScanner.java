/*
 * Checks a column for a netherrack floor, then checks a surrounding box for open air, using only
 * RegionAccess, so callers decide what counts as in region, air or a given material. findFloor
 * picks the floor height, and hasClearance tests the space above it. Both reject as soon as a
 * needed cell lies outside the region.
 */
package com.talvalor.FastSurvival.NetherStructures;

import java.util.Objects;
import java.util.OptionalInt;

/** Pure read-only Nether site admission; coordinate order is a precedence contract. */
public final class NetherSiteScanner {
    /**
     * Probes are tried in this order, and only the first usable one is scanned.
     */
    private static final int[] PROBE_LEVELS = {0, 40, 80, 120};

    private NetherSiteScanner() {
    }

    /** Select the first air probe and then scan at most 40 blocks downward. */
    public static OptionalInt findFloor(RegionAccess region, int centerX, int centerZ,
                                        int worldMinHeight, int worldMaxHeight) {
        Objects.requireNonNull(region, "region");
        int maximumFloorY = Math.min(120, worldMaxHeight - 8);
        for (int probeY : PROBE_LEVELS) {
            if (probeY < worldMinHeight || probeY >= worldMaxHeight || probeY > 120
                    || !region.isInRegion(centerX, probeY, centerZ)
                    || !region.isAir(centerX, probeY, centerZ)) {
                continue;
            }
            // At most 40 blocks below the probe are scanned. For example, probe 40 scans Y 39 down
            // to 0 unless worldMinHeight is higher.
            int lowerBound = Math.max(worldMinHeight, probeY - 40);
            for (int y = probeY - 1; y >= lowerBound; y--) {
                if (!region.isInRegion(centerX, y, centerZ)) {
                    return OptionalInt.empty();
                }
                if (region.matches(centerX, y, centerZ, "NETHERRACK")) {
                    int centerY = y + 1;
                    // The block above the netherrack may be a non-air block other than netherrack,
                    // so air is checked again. With worldMaxHeight 128, maximumFloorY is 120.
                    if (centerY > maximumFloorY || centerY >= worldMaxHeight
                            || !region.isInRegion(centerX, centerY, centerZ)
                            || !region.isAir(centerX, centerY, centerZ)) {
                        return OptionalInt.empty();
                    }
                    return OptionalInt.of(centerY);
                }
            }
            // A usable probe with no netherrack below it ends the search; no later probe is tried.
            return OptionalInt.empty();
        }
        return OptionalInt.empty();
    }

    /**
     * Inspect every required column/height and abort once more than
     * maximumObstructions non-air blocks are found. Missing/unloaded space rejects the site.
     */
    public static boolean hasClearance(RegionAccess region, int centerX, int centerY, int centerZ,
                                       int worldMaxHeight, int xWidth, int zWidth,
                                       int headroomRequired, int maximumObstructions) {
        // The headroom test checks only the single centre-column cell at that height.
        int headroomY = centerY + headroomRequired;
        if (headroomY >= worldMaxHeight
                || !region.isInRegion(centerX, headroomY, centerZ)
                || !region.isAir(centerX, headroomY, centerZ)) {
            return false;
        }
        int obstructions = 0;
        // The box spans 2·xWidth+1 by 2·zWidth+1 columns over three layers, so xWidth 7 and zWidth
        // 10 give 945 cells. The counter rises only on non-air cells, and the check fails on the
        // first cell past maximumObstructions.
        for (int z = centerZ - zWidth; z <= centerZ + zWidth; z++) {
            for (int y = centerY; y <= centerY + 2; y++) {
                for (int x = centerX - xWidth; x <= centerX + xWidth; x++) {
                    if (!region.isInRegion(x, y, z)) {
                        return false;
                    }
                    if (!region.isAir(x, y, z) && ++obstructions > maximumObstructions) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public interface RegionAccess {
        boolean isInRegion(int x, int y, int z);
        boolean isAir(int x, int y, int z);
        boolean matches(int x, int y, int z, String materialName);
    }
}
