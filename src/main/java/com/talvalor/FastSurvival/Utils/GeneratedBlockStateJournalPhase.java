package com.talvalor.FastSurvival.Utils;

/** Journal phases for one generated-world mutation. */
enum GeneratedBlockStateJournalPhase {
    /**
     * PENDING applies when the applied marker came from a different process start, and
     * AWAITING_DURABLE_CONFIRMATION when it came from the current one.
     */
    PENDING,
    AWAITING_DURABLE_CONFIRMATION,
    QUARANTINED
}
