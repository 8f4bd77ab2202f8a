/*
 * Holds one snapshot of jump-rope counter readings as an immutable value: numeric measurements,
 * text labels and flags, with no behavior of its own.
 */
package com.elberia.tiduan.core.recognition.jumprope

/**
 * As a data class, it gets structural equality, copy and toString from its constructor properties.
 * Every field except the four Booleans and motionState is nullable, so readers must handle absent
 * values.
 */
data class TiduanJumpRopeCounterDiagnostics(
    val bodyTriggerDisplacement: Double?,
    val bodyDisplacement: Double?,
    val countingScaleHeight: Double?,
    val event: String?,
    val feetNearBaseline: Boolean,
    val isCountingMotionArmed: Boolean,
    val kneeAssistedFootTakeoff: Boolean,
    val kneeTakeoffThreshold: Double?,
    val landingThreshold: Double?,
    val leftFootDisplacement: Double?,
    val leftKneeDisplacement: Double?,
    val lowerBodyHeight: Double?,
    val motionState: String,
    val noCountDurationMs: Double?,
    val poseSupport: String?,
    val rawBodyDisplacement: Double?,
    val returnCandidate: Boolean,
    val rightFootDisplacement: Double?,
    val rightKneeDisplacement: Double?,
    val scaleSource: String?,
    val suppressedTakeoffReason: String?,
    val takeoffTrigger: String?,
    val takeoffThreshold: Double?,
)
