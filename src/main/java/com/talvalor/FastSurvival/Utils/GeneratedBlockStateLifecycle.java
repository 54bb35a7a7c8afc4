/*
 * Holds pure functions that decide, from durable markers and flags, how a journaled
 * generated-block operation is recovered, which journal phase it is in, and when retries end in
 * quarantine. They also decide whether a re-enqueue under an existing operation UUID is a
 * duplicate, a replay of a discarded intent or a collision. Process start values are only compared
 * for equality, so they serve as identifiers of one server run.
 */
package com.talvalor.FastSurvival.Utils;

import java.util.Objects;
import java.util.UUID;

/** Pure durable lifecycle decisions for generated block states. */
final class GeneratedBlockStateLifecycle {
    private static final String RECEIPT_PREFIX = "generated_operation_";

    private GeneratedBlockStateLifecycle() {}

    static GeneratedBlockStateLifecycleAction action(long currentProcessStart, Long observedReceipt,
                                                     boolean quarantined) {
        // Order matters: quarantine overrides any receipt, and the null check must come before the
        // comparison, which unboxes observedReceipt. With no receipt the operation is applied. A
        // receipt stamped with this run's start value waits for the next process. A receipt from
        // any other run, such as receipt 100 when the current value is 200, is acknowledged.
        if (quarantined) return GeneratedBlockStateLifecycleAction.QUARANTINE;
        if (observedReceipt == null) return GeneratedBlockStateLifecycleAction.APPLY;
        if (observedReceipt == currentProcessStart) {
            return GeneratedBlockStateLifecycleAction.AWAIT_NEXT_PROCESS;
        }
        return GeneratedBlockStateLifecycleAction.ACKNOWLEDGE;
    }

    /** A marker from the current process awaits durable confirmation; any other marker leaves the entry pending. */
    static GeneratedBlockStateJournalPhase phase(long currentProcessStart, long appliedProcessStart,
                                                 boolean quarantined) {
        if (quarantined) return GeneratedBlockStateJournalPhase.QUARANTINED;
        return appliedProcessStart == currentProcessStart
                ? GeneratedBlockStateJournalPhase.AWAITING_DURABLE_CONFIRMATION
                : GeneratedBlockStateJournalPhase.PENDING;
    }

    /** Quarantines once the next retry attempt reaches the maximum number of attempts. */
    static boolean quarantineAfterRetry(int nextRetryAttempt, int maximumAttempts) {
        // Both values must be at least 1. For example, with maximumAttempts 3, attempts 1 and 2
        // return false and attempt 3 returns true.
        if (nextRetryAttempt <= 0 || maximumAttempts <= 0) {
            throw new IllegalArgumentException("Retry values must be positive");
        }
        return nextRetryAttempt >= maximumAttempts;
    }

    static boolean sameIntent(GeneratedBlockStateTarget existingTarget, Object existingPayload,
                              GeneratedBlockStateTarget requestedTarget, Object requestedPayload) {
        // Both target and payload must match. Objects.equals lets null match null, and payload
        // equality relies on the payload type's equals.
        return java.util.Objects.equals(existingTarget, requestedTarget)
                && java.util.Objects.equals(existingPayload, requestedPayload);
    }

    /** Idempotence is target+payload equality; a differing intent under the same UUID is a collision. */
    static GeneratedBlockStateEnqueueDecision enqueueDecision(GeneratedBlockStateTarget journaledTarget,
                                                              Object journaledPayload,
                                                              GeneratedBlockStateTarget requestedTarget,
                                                              Object requestedPayload) {
        Objects.requireNonNull(requestedTarget, "requestedTarget");
        Objects.requireNonNull(requestedPayload, "requestedPayload");
        // A UUID with no journal entry is passed as two nulls. If only one of them is null,
        // sameIntent compares it against the non-null request and the result is a collision.
        if (journaledTarget == null && journaledPayload == null) {
            return GeneratedBlockStateEnqueueDecision.JOURNAL_NEW_INTENT;
        }
        return sameIntent(journaledTarget, journaledPayload, requestedTarget, requestedPayload)
                ? GeneratedBlockStateEnqueueDecision.ALREADY_JOURNALED
                : GeneratedBlockStateEnqueueDecision.OPERATION_ID_COLLISION;
    }

    static GeneratedBlockStateEnqueueDecision discardedEnqueueDecision(GeneratedBlockStateTarget discardedTarget,
                                                                       Object discardedPayload,
                                                                       GeneratedBlockStateTarget requestedTarget,
                                                                       Object requestedPayload) {
        // Unlike enqueueDecision, this method requires every argument to be non-null, because a
        // tombstone record always carries both a target and a payload.
        Objects.requireNonNull(discardedTarget, "discardedTarget");
        Objects.requireNonNull(discardedPayload, "discardedPayload");
        Objects.requireNonNull(requestedTarget, "requestedTarget");
        Objects.requireNonNull(requestedPayload, "requestedPayload");
        // Replaying an identical discarded intent is a no-op; a conflicting intent is treated as a collision.
        return sameIntent(discardedTarget, discardedPayload, requestedTarget, requestedPayload)
                ? GeneratedBlockStateEnqueueDecision.DISCARDED_NO_OP
                : GeneratedBlockStateEnqueueDecision.OPERATION_ID_COLLISION;
    }

    static String receiptKey(UUID operationId) {
        Objects.requireNonNull(operationId, "operationId");
        // Dashes are removed, so the key is the prefix followed by the 32 hex digits of the UUID.
        return RECEIPT_PREFIX + operationId.toString().replace("-", "");
    }
}
