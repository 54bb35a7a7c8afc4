package com.talvalor.FastSurvival.Utils;

/** Enqueue result for one deterministic operation UUID. */
enum GeneratedBlockStateEnqueueDecision {
    /**
     * JOURNAL_NEW_INTENT applies only when nothing is journaled under the UUID. DISCARDED_NO_OP
     * comes only from comparing the request with a tombstone.
     */
    JOURNAL_NEW_INTENT,
    ALREADY_JOURNALED,
    DISCARDED_NO_OP,
    OPERATION_ID_COLLISION
}
