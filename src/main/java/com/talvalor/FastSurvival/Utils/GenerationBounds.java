package com.talvalor.FastSurvival.Utils;

/** Pure containment predicates for generated structures. */
public final class GenerationBounds {
    private GenerationBounds() {
    }

    /** Inclusive occupied range compared with the world's half-open [minimum, maximum) contract. */
    public static boolean containsInclusiveVerticalRange(
        int worldMinY,
        int worldMaxY,
        int inclusiveStartY,
        int inclusiveEndY
    ) {
        // The start is compared inclusively, and the end strictly below the exclusive world
        // maximum. With minY -64 and maxY 320, the range 300 to 319 passes and 300 to 320 fails.
        // Inverted ranges are rejected.
        return inclusiveStartY <= inclusiveEndY
            && inclusiveStartY >= worldMinY
            && inclusiveEndY < worldMaxY;
    }

    /** Local centre coordinates extended by the given half extents must stay within the inclusive buffer bounds. */
    public static boolean containsHorizontalEnvelope(
        int centerX,
        int centerZ,
        int maxHalfX,
        int maxHalfZ,
        int minimumCoordinate,
        int inclusiveMaximumCoordinate
    ) {
        // Both bounds are inclusive. With centre 8, half extent 7 and bounds 0 to 15, the occupied
        // span 1 to 15 passes.
        return centerX - maxHalfX >= minimumCoordinate
            && centerX + maxHalfX <= inclusiveMaximumCoordinate
            && centerZ - maxHalfZ >= minimumCoordinate
            && centerZ + maxHalfZ <= inclusiveMaximumCoordinate;
    }
}
