/*
 * Decides from facts the caller has already gathered whether an admin discard of a journaled
 * operation may go ahead, returning a decision value without touching any state.
 */
package com.talvalor.FastSurvival.Utils;

/**
 * Pure retained-journal terminal decisions.
 */
final class GeneratedBlockStateAdminModel {
    private GeneratedBlockStateAdminModel() {}

    static GeneratedBlockStateDiscardDecision discardDecision(boolean queueAvailable, boolean entryExists,
                                                              boolean tombstoneExists,
                                                              GeneratedBlockStateJournalPhase phase) {
        // Checks run in priority order. An unavailable queue wins over everything else, and a
        // tombstone is reported before a missing entry, so a second discard reports
        // ALREADY_DISCARDED rather than UNKNOWN_OPERATION. Only QUARANTINED entries yield DISCARD.
        if (!queueAvailable) return GeneratedBlockStateDiscardDecision.QUEUE_UNAVAILABLE;
        if (tombstoneExists) return GeneratedBlockStateDiscardDecision.ALREADY_DISCARDED;
        if (!entryExists) return GeneratedBlockStateDiscardDecision.UNKNOWN_OPERATION;
        return phase == GeneratedBlockStateJournalPhase.QUARANTINED
                ? GeneratedBlockStateDiscardDecision.DISCARD
                : GeneratedBlockStateDiscardDecision.NOT_QUARANTINED;
    }
}
