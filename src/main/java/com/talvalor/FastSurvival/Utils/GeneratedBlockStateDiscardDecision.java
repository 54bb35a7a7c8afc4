/*
 * Lists the outcomes of GeneratedBlockStateAdminModel.discardDecision, one for each rule it
 * checks.
 */
package com.talvalor.FastSurvival.Utils;

/** Admin-discard preflight result. */
enum GeneratedBlockStateDiscardDecision {
    DISCARD,
    NOT_QUARANTINED,
    UNKNOWN_OPERATION,
    ALREADY_DISCARDED,
    QUEUE_UNAVAILABLE
}
