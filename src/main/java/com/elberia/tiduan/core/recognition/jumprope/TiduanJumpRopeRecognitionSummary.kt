/*
 * Plain record of one run's totals: frame counts, counted jumps, millisecond timings as Double,
 * and suppressed takeoff counts per reason; defaulted fields may be omitted.
 */
package com.elberia.tiduan.core.recognition.jumprope

data class TiduanJumpRopeRecognitionSummary(
    val acceptedPoseFrameCount: Int,
    val algorithmVersion: String,
    val countedJumps: Int,
    val droppedPoseFrameCount: Int,
    val exerciseDurationMs: Double,
    val longestPoseLostWindowMs: Double = 0.0,
    val poseFrameCount: Int,
    val poseLostWindowCount: Int = 0,
    val poseLostDurationMs: Double,
    val sensitivity: String? = null,
    val startToCountingMs: Double? = null,
    val suppressedTakeoffReasonCounts: Map<String, Int> = emptyMap()
)
