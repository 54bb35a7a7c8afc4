package com.talvalor.FastSurvival.Utils;

/** Recovery action for one journaled operation. */
enum GeneratedBlockStateLifecycleAction {
    /**
     * GeneratedBlockStateLifecycle.action picks one of these, and QUARANTINE takes precedence over
     * any receipt.
     */
    APPLY,
    AWAIT_NEXT_PROCESS,
    ACKNOWLEDGE,
    QUARANTINE
}
