package com.talvalor.FastSurvival.Recall;

/** Pure timing math for the channelled recall cast. */
final class RecallTiming {
    private RecallTiming() {}

    /** Ticks the cast takes for a given cast time in seconds (clamped to at least 1). */
    static int castTicks(int castTimeSeconds) {
        // Any value below 1, including 0 and negatives, becomes 1 second, at 20 ticks per second.
        // Example: 5 becomes 100.
        return Math.max(1, castTimeSeconds) * 20;
    }

    /** Fill progress after one channelling tick at the given total tick count, capped at 1.0. */
    static double progressAfterTick(double currentProgress, int castTicks) {
        if (castTicks <= 0) throw new IllegalArgumentException("castTicks must be positive");
        // Example: with 60 ticks, each call adds about 0.0167. The cap keeps rounding from passing
        // 1.0.
        return Math.min(1.0, currentProgress + 1.0 / castTicks);
    }
}
