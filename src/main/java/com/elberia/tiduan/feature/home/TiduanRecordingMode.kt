/*
 * Lists every recording-session state as a sealed set, so a when over it must handle idle, each
 * recording kind and finishing.
 */
package com.elberia.tiduan.feature.home

internal sealed interface TiduanRecordingMode {
    data object Idle : TiduanRecordingMode
    data class ManualRecording(val elapsedMs: Long) : TiduanRecordingMode
    data class CountdownRecording(val remainingMs: Long, val elapsedMs: Long) : TiduanRecordingMode
    data class TimingRecording(val elapsedMs: Long) : TiduanRecordingMode
    data object JumpRopePreparing : TiduanRecordingMode
    data object JumpRopeDetectingPerson : TiduanRecordingMode
    /**
     * The jump count target is nullable, so counting can run without a target.
     */
    data class JumpRopeCounting(
        val hasFixedDuration: Boolean,
        val recognizedJumpCount: Int,
        val targetJumpCount: Int?
    ) : TiduanRecordingMode

    data object Finishing : TiduanRecordingMode
}
