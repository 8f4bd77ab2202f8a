/*
 * Groups the tuning values for jump rope counting into one immutable value, with times in
 * milliseconds, plus displacement ratios, keypoint confidence and count limits. The companion
 * offers two presets. Sensitive copies many fields from Default, so it relies on Default being
 * built first. Since this is a data class, callers can derive variants with copy() instead of
 * restating every field.
 */
package com.elberia.tiduan.core.recognition.jumprope

/**
 * No parameter has a default, so each direct construction must supply all 23 values. The presets
 * use named arguments, so the order of arguments does not matter there.
 */
data class TiduanJumpRopeCounterConfig(
    val automaticLandingResetMs: Double,
    val calibrationDurationMs: Double,
    val countingDriftReanchorNoCountMs: Double,
    val countingNoCountBodyCheckDelayMs: Double,
    val degradedCountingPoseGraceMs: Double,
    val footTakeoffDisplacementRatio: Double,
    val kneeTakeoffDisplacementRatio: Double,
    val landingReturnRatio: Double,
    val maximumCountingScaleDriftRatio: Double,
    val maximumStandingCenterX: Double,
    val maximumStandingHorizontalDriftRatio: Double,
    val minimumJumpIntervalMs: Double,
    val minimumKeypointConfidence: Double,
    val minimumPersonHeightRatio: Double,
    val minimumReliableKeypointCount: Int,
    val minimumStandingCenterX: Double,
    val minimumStandingHorizontalDrift: Double,
    val poseLostGraceMs: Double,
    val postReanchorRecoveryMs: Double,
    val preCountingReferenceRefreshLeadMs: Double,
    val prepareCountdownMs: Double,
    val stableStandingDurationMs: Double,
    val takeoffDisplacementRatio: Double,
) {
    companion object {
        /**
         * The foot and knee takeoff ratios (0.0128) sit below the general takeoff ratio (0.0196).
         * prepareCountdownMs is read from the audio timeline, so the countdown length here always
         * equals it. A 150 ms minimum interval works out to 60000 / 150 = 400 jumps per minute.
         */
        val Default = TiduanJumpRopeCounterConfig(
            automaticLandingResetMs = 250.0,
            calibrationDurationMs = 600.0,
            countingDriftReanchorNoCountMs = 650.0,
            countingNoCountBodyCheckDelayMs = 2000.0,
            degradedCountingPoseGraceMs = 1100.0,
            footTakeoffDisplacementRatio = 0.0128,
            kneeTakeoffDisplacementRatio = 0.0128,
            landingReturnRatio = 0.0095,
            maximumCountingScaleDriftRatio = 0.12,
            maximumStandingCenterX = 0.82,
            maximumStandingHorizontalDriftRatio = 0.25,
            minimumJumpIntervalMs = 150.0,
            minimumKeypointConfidence = 0.18,
            minimumPersonHeightRatio = 0.34,
            minimumReliableKeypointCount = 5,
            minimumStandingCenterX = 0.18,
            minimumStandingHorizontalDrift = 0.05,
            poseLostGraceMs = 500.0,
            postReanchorRecoveryMs = 800.0,
            preCountingReferenceRefreshLeadMs = 1200.0,
            prepareCountdownMs = TiduanJumpRopeAudioTimeline.prepareCountdownMs,
            stableStandingDurationMs = 700.0,
            takeoffDisplacementRatio = 0.0196,
        )

        /**
         * Must stay declared below Default, because companion properties initialize in textual
         * order and Default would still be null when read here. Lower thresholds, a shorter
         * reanchor wait and longer pose grace and recovery windows. The 140 ms interval works out
         * to about 428 jumps per minute.
         */
        val Sensitive = TiduanJumpRopeCounterConfig(
            automaticLandingResetMs = 235.0,
            calibrationDurationMs = Default.calibrationDurationMs,
            countingDriftReanchorNoCountMs = 550.0,
            countingNoCountBodyCheckDelayMs = Default.countingNoCountBodyCheckDelayMs,
            degradedCountingPoseGraceMs = 1200.0,
            footTakeoffDisplacementRatio = 0.0125,
            kneeTakeoffDisplacementRatio = 0.0125,
            landingReturnRatio = 0.0092,
            maximumCountingScaleDriftRatio = 0.14,
            maximumStandingCenterX = Default.maximumStandingCenterX,
            maximumStandingHorizontalDriftRatio = Default.maximumStandingHorizontalDriftRatio,
            minimumJumpIntervalMs = 140.0,
            minimumKeypointConfidence = Default.minimumKeypointConfidence,
            minimumPersonHeightRatio = Default.minimumPersonHeightRatio,
            minimumReliableKeypointCount = Default.minimumReliableKeypointCount,
            minimumStandingCenterX = Default.minimumStandingCenterX,
            minimumStandingHorizontalDrift = Default.minimumStandingHorizontalDrift,
            poseLostGraceMs = Default.poseLostGraceMs,
            postReanchorRecoveryMs = 900.0,
            preCountingReferenceRefreshLeadMs = Default.preCountingReferenceRefreshLeadMs,
            prepareCountdownMs = Default.prepareCountdownMs,
            stableStandingDurationMs = Default.stableStandingDurationMs,
            takeoffDisplacementRatio = 0.0192,
        )
    }
}
