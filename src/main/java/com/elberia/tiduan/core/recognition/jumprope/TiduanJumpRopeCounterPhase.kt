/*
 * Counter phases: waiting for a person, a countdown carrying remaining milliseconds, and counting
 * carrying elapsed milliseconds.
 */
package com.elberia.tiduan.core.recognition.jumprope

/** Phases of the counter state machine. */
sealed interface TiduanJumpRopeCounterPhase {
    data object DetectingPerson : TiduanJumpRopeCounterPhase
    data class Preparing(val remainingMs: Double) : TiduanJumpRopeCounterPhase
    data class Counting(val elapsedMs: Double) : TiduanJumpRopeCounterPhase
}
