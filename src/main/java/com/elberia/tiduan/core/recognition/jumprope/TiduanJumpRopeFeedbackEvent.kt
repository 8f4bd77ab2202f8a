/*
 * Snapshot of jump-rope feedback at nowMs, pairing the jump and start flags with the current
 * session phase.
 */
package com.elberia.tiduan.core.recognition.jumprope

data class TiduanJumpRopeFeedbackEvent(
    val didCountJump: Boolean = false,
    val didStartCounting: Boolean = false,
    val isTimedJumpRopeProject: Boolean,
    val nowMs: Long,
    val phase: Phase,
) {
    /**
     * Sealed, so an exhaustive when over a phase has to handle Preparing, DetectingPerson and
     * Counting.
     */
    sealed interface Phase {
        data class Preparing(val token: TiduanJumpRopeCountdownToken) : Phase
        data object DetectingPerson : Phase
        data class Counting(
            val isPersonDetected: Boolean,
            val remainingDurationSeconds: Double?,
        ) : Phase
    }
}
