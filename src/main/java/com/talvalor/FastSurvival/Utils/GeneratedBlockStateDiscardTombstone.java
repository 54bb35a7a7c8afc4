/*
 * Records that one journaled operation was discarded, with who discarded it and why, its original
 * sequence, its failure history, and the target and payload it would have applied. The compact
 * constructor validates every component, so a constructed tombstone has non-null fields, trimmed
 * non-blank actor and reason texts, a positive sequence and non-negative attempts.
 */
package com.talvalor.FastSurvival.Utils;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/** Immutable, UUID-indexed record that one retained generation intent was discarded. */
record GeneratedBlockStateDiscardTombstone(UUID operationId, Instant discardedAt, String actor, String reason,
                                          String terminalReason, long originalSequence, int failureAttempts,
                                          String lastFailure, GeneratedBlockStateTarget target,
                                          GeneratedBlockStateQueue.Payload payload) {
    /**
     * Written into each serialized tombstone and compared on read, so entries written under a
     * different conflict rule are rejected instead of being interpreted under this one.
     */
    static final String CONFLICT_POLICY = "identical-intent-no-op-conflicting-intent-fail-closed-v1";

    GeneratedBlockStateDiscardTombstone {
        Objects.requireNonNull(operationId, "operationId");
        Objects.requireNonNull(discardedAt, "discardedAt");
        // Reassigning the parameter stores the trimmed text; for example, " admin " is kept as
        // "admin".
        actor = requireText(actor, "actor");
        reason = requireText(reason, "reason");
        terminalReason = requireText(terminalReason, "terminalReason");
        if (originalSequence <= 0 || failureAttempts < 0) {
            throw new IllegalArgumentException("originalSequence must be positive and failureAttempts non-negative");
        }
        // A null lastFailure becomes the empty string, which makes it the one text field allowed
        // to be empty.
        lastFailure = Objects.requireNonNullElse(lastFailure, "");
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(payload, "payload");
    }

    private static String requireText(String value, String field) {
        Objects.requireNonNull(value, field);
        String normalized = value.trim();
        if (normalized.isEmpty()) throw new IllegalArgumentException(field + " must not be blank");
        return normalized;
    }
}
