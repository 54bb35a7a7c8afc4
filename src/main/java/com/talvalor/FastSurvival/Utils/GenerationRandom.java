package com.talvalor.FastSurvival.Utils;

import java.util.Objects;
import java.util.Random;

/**
 * Neighbour-independent random derivation for legacy worldgen ports.
 *
 * <p>The owner identity is a logical source chunk passed explicitly by the caller.</p>
 */
public final class GenerationRandom {
    private static final long CHUNK_X_SALT = 0x9E3779B97F4A7C95L;
    private static final long CHUNK_Z_SALT = 0xC2B2AE3D27D4EB4FL;

    private GenerationRandom() {
    }

    /**
     * Mixes the world seed, feature identity, and source-chunk identity into a seed.
     */
    public static long featureSeed(long worldSeed, long featureSalt, int sourceChunkX, int sourceChunkZ) {
        // Each coordinate is scrambled separately with its own salt. Together with the rotation of
        // z, this stops swapped X and Z values from producing the same seed.
        long x = mix64((long) sourceChunkX * CHUNK_X_SALT);
        long z = mix64((long) sourceChunkZ * CHUNK_Z_SALT);
        // The seed depends only on these four inputs, never on neighbouring chunks or on
        // generation order.
        return mix64(worldSeed ^ featureSalt ^ x ^ Long.rotateLeft(z, 32));
    }

    /** SplitMix64 finalizer. */
    public static long mix64(long value) {
        long z = value;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** Inclusive integer range. */
    public static int betweenInclusive(Random random, int minimum, int maximum) {
        Objects.requireNonNull(random, "random");
        // The maximum must not be below the minimum, because nextInt throws for a bound that is
        // not positive. For example, minimum 2 and maximum 5 draws 2 to 5.
        return minimum + random.nextInt(maximum - minimum + 1);
    }

    /** Returns true when the inclusive draw falls at or below {@code threshold}. */
    public static boolean chanceInclusive(Random random, int threshold, int maximum) {
        // Success probability is (threshold + 1) / (maximum + 1). For example, threshold 0 and
        // maximum 9 gives a 1 in 10 chance.
        return betweenInclusive(random, 0, maximum) <= threshold;
    }
}
