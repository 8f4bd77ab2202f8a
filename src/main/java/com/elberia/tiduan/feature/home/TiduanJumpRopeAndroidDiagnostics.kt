/*
 * Turns jump-rope counter outputs, timing figures and end-of-session summaries into ordered string
 * maps keyed by field name, and hands each map to logEvent under an event name. Runtime
 * observations and UI updates first go through shouldLogOutput, so routine frames with nothing new
 * are dropped; failures and finish snapshots always go through. The shared outputFields builder
 * gives every event the same counter fields. Numbers are formatted with Locale.US, so decimals
 * always use a dot, and non-finite values become "nil". The object keeps no mutable state, so its
 * methods can be called in any order.
 */
package com.elberia.tiduan.feature.home

import androidx.camera.core.CameraSelector
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterDiagnostics
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterOutput
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterPhase
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopePerformanceMetrics
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeRecognitionSummary
import java.util.Locale

internal object TiduanJumpRopeAndroidDiagnostics {
    private const val LogTag = "TiduanJumpRope"
    /**
     * Processing time at or above this many milliseconds forces a runtime observation through even
     * when the counter output has nothing notable. The check is >=, so exactly 120.0 qualifies.
     */
    private const val SlowProcessingThresholdMs = 120.0
    /**
     * Vision time uses a higher bar. A quiet frame with 200 ms of vision and 50 ms of processing
     * is skipped, while one with 250 ms of vision is passed on.
     */
    private const val SlowVisionThresholdMs = 250.0

    /**
     * Called per processed frame. The early return keeps uneventful fast frames out. The per-frame
     * map is added after the output fields with +, so the result keeps the counter fields first;
     * none of these keys clash with the unprefixed output keys.
     */
    fun logRuntimeObservation(
        cameraLensFacing: Int,
        keypointCount: Int,
        output: TiduanJumpRopeCounterOutput,
        processingDurationMs: Double,
        sampleTimestampMs: Double,
        shouldDeliver: Boolean,
        updateCount: Int,
        visionDurationMs: Double,
    ) {
        if (!shouldLogRuntimeObservation(output, processingDurationMs, visionDurationMs)) {
            return
        }

        logEvent(
            event = "recognition_runtime_observed",
            fields = outputFields(output) + mapOf(
                "acceptedPoseKeypointCount" to keypointCount.toString(),
                "cameraLensFacing" to cameraLensFacingName(cameraLensFacing),
                "processingDurationMs" to milliseconds(processingDurationMs),
                "sampleTimestampMs" to milliseconds(sampleTimestampMs),
                "shouldDeliver" to shouldDeliver.toString(),
                "updateCount" to updateCount.toString(),
                "visionDurationMs" to milliseconds(visionDurationMs),
            ),
        )
    }

    /**
     * Not filtered, so every failure is passed on. When the exception has no message, the error
     * field falls back to the exception's simple class name, so the field is always present.
     */
    fun logRuntimeFailure(
        error: Throwable,
        output: TiduanJumpRopeCounterOutput,
        sampleTimestampMs: Double,
    ) {
        logEvent(
            event = "recognition_runtime_failed",
            fields = outputFields(output) + mapOf(
                "error" to (error.message ?: error::class.java.simpleName),
                "sampleTimestampMs" to milliseconds(sampleTimestampMs),
            ),
        )
    }

    /**
     * Uses the same filter as runtime observations, but without the timing thresholds, so slow
     * frames alone never produce a UI update entry.
     */
    fun logUiUpdate(
        burnInEventCount: Int,
        burnInLastCount: Int?,
        output: TiduanJumpRopeCounterOutput,
        recordingElapsedMs: Long,
        sampleTimestampMs: Double,
        videoTimeMs: Double?,
    ) {
        if (!shouldLogOutput(output)) {
            return
        }

        logEvent(
            event = "recognition_ui_update",
            fields = outputFields(output) + mapOf(
                "burnInEventCount" to burnInEventCount.toString(),
                "burnInLastCount" to (burnInLastCount?.toString() ?: "nil"),
                "recordingElapsedMs" to recordingElapsedMs.toString(),
                "sampleTimestampMs" to milliseconds(sampleTimestampMs),
                "videoTimeMs" to (videoTimeMs?.let(::milliseconds) ?: "nil"),
            ),
        )
    }

    /**
     * Always passed on. The "output." prefix keeps the counter fields apart from the summary.* and
     * top-level metric keys that follow.
     */
    fun logFinishSnapshot(
        burnInEventCount: Int,
        burnInLastCount: Int?,
        exerciseDurationMs: Double,
        output: TiduanJumpRopeCounterOutput,
        performanceMetrics: TiduanJumpRopePerformanceMetrics,
        recordingElapsedMs: Long,
        summary: TiduanJumpRopeRecognitionSummary,
        timerVisibleStartMs: Long,
    ) {
        logEvent(
            event = "finish_snapshot",
            fields = outputFields(output, prefix = "output.") + mapOf(
                "burnInEventCount" to burnInEventCount.toString(),
                "burnInLastCount" to (burnInLastCount?.toString() ?: "nil"),
                "exerciseDurationMs" to milliseconds(exerciseDurationMs),
                "maxBackgroundProcessingDurationMs" to milliseconds(performanceMetrics.maxBackgroundProcessingDurationMs),
                "maxMainDeliveryLagMs" to milliseconds(performanceMetrics.maxMainDeliveryLagMs),
                "maxRecognitionFrameGapMs" to milliseconds(performanceMetrics.maxRecognitionFrameGapMs),
                "maxVisionDurationMs" to milliseconds(performanceMetrics.maxVisionDurationMs),
                "recognitionFrameCount" to performanceMetrics.recognitionFrameCount.toString(),
                "recordingElapsedMs" to recordingElapsedMs.toString(),
                "slowVisionFrameCount" to performanceMetrics.slowVisionFrameCount.toString(),
                "summary.acceptedPoseFrameCount" to summary.acceptedPoseFrameCount.toString(),
                "summary.countedJumps" to summary.countedJumps.toString(),
                "summary.droppedPoseFrameCount" to summary.droppedPoseFrameCount.toString(),
                "summary.longestPoseLostWindowMs" to milliseconds(summary.longestPoseLostWindowMs),
                "summary.poseFrameCount" to summary.poseFrameCount.toString(),
                "summary.poseLostDurationMs" to milliseconds(summary.poseLostDurationMs),
                "summary.poseLostWindowCount" to summary.poseLostWindowCount.toString(),
                "summary.sensitivity" to (summary.sensitivity ?: "unknown"),
                "summary.startToCountingMs" to (summary.startToCountingMs?.let(::milliseconds) ?: "nil"),
                "throttledFrameCount" to performanceMetrics.throttledFrameCount.toString(),
                "timerVisibleStartMs" to timerVisibleStartMs.toString(),
            ) + summary.suppressedTakeoffReasonCounts.toSortedMap().mapKeys { (key, _) ->
                "summary.suppressed.$key"
            }.mapValues { (_, value) -> value.toString() },
        )
    }

    /**
     * True when any one condition holds: a notable output, or processing or vision at or above its
     * threshold.
     */
    private fun shouldLogRuntimeObservation(
        output: TiduanJumpRopeCounterOutput,
        processingDurationMs: Double,
        visionDurationMs: Double,
    ): Boolean {
        return shouldLogOutput(output) ||
            processingDurationMs >= SlowProcessingThresholdMs ||
            visionDurationMs >= SlowVisionThresholdMs
    }

    /**
     * Any one-shot flag, or a diagnostics event or suppression reason, makes the frame worth
     * logging. Null diagnostics count as neither.
     */
    private fun shouldLogOutput(output: TiduanJumpRopeCounterOutput): Boolean {
        if (
            output.didCountJump ||
            output.didStartCounting ||
            output.didStartPreparing ||
            output.diagnostics?.event != null ||
            output.diagnostics?.suppressedTakeoffReason != null
        ) {
            return true
        }

        // Otherwise only pose loss during counting is logged, and it is logged on every such
        // frame. A missing person while detecting or preparing is skipped.
        return output.phase is TiduanJumpRopeCounterPhase.Counting && !output.isPersonDetected
    }

    /**
     * linkedMapOf keeps insertion order, so the eight base fields always come first and any
     * diagnostics follow. The prefix goes on every key, diagnostics keys included. Without
     * diagnostics, the map holds only the base fields.
     */
    private fun outputFields(
        output: TiduanJumpRopeCounterOutput,
        prefix: String = "",
    ): Map<String, String> {
        val fields = linkedMapOf(
            "${prefix}count" to output.count.toString(),
            "${prefix}didCountJump" to output.didCountJump.toString(),
            "${prefix}didStartCounting" to output.didStartCounting.toString(),
            "${prefix}didStartPreparing" to output.didStartPreparing.toString(),
            "${prefix}guideText" to output.guideText,
            "${prefix}isPersonDetected" to output.isPersonDetected.toString(),
            "${prefix}phase" to phaseName(output.phase),
            "${prefix}poseQuality" to decimal(output.poseQuality),
        )

        // motionState and the four booleans are always written when diagnostics exist. Each
        // nullable string or number is left out when null rather than written as "nil".
        output.diagnostics?.let { diagnostics: TiduanJumpRopeCounterDiagnostics ->
            fields["${prefix}diagnostics.motionState"] = diagnostics.motionState
            diagnostics.event?.let { fields["${prefix}diagnostics.event"] = it }
            diagnostics.suppressedTakeoffReason?.let {
                fields["${prefix}diagnostics.suppressedTakeoffReason"] = it
            }
            diagnostics.takeoffTrigger?.let {
                fields["${prefix}diagnostics.takeoffTrigger"] = it
            }
            diagnostics.poseSupport?.let { fields["${prefix}diagnostics.poseSupport"] = it }
            diagnostics.scaleSource?.let { fields["${prefix}diagnostics.scaleSource"] = it }
            fields["${prefix}diagnostics.feetNearBaseline"] = diagnostics.feetNearBaseline.toString()
            fields["${prefix}diagnostics.isCountingMotionArmed"] = diagnostics.isCountingMotionArmed.toString()
            fields["${prefix}diagnostics.kneeAssistedFootTakeoff"] = diagnostics.kneeAssistedFootTakeoff.toString()
            fields["${prefix}diagnostics.returnCandidate"] = diagnostics.returnCandidate.toString()
            // Measurements use five decimals through decimal(), so a non-finite value still shows
            // up as "nil".
            diagnostics.bodyDisplacement?.let { fields["${prefix}diagnostics.bodyDisplacement"] = decimal(it) }
            diagnostics.bodyTriggerDisplacement?.let {
                fields["${prefix}diagnostics.bodyTriggerDisplacement"] = decimal(it)
            }
            diagnostics.countingScaleHeight?.let { fields["${prefix}diagnostics.countingScaleHeight"] = decimal(it) }
            diagnostics.kneeTakeoffThreshold?.let { fields["${prefix}diagnostics.kneeTakeoffThreshold"] = decimal(it) }
            diagnostics.landingThreshold?.let { fields["${prefix}diagnostics.landingThreshold"] = decimal(it) }
            diagnostics.leftFootDisplacement?.let { fields["${prefix}diagnostics.leftFootDisplacement"] = decimal(it) }
            diagnostics.leftKneeDisplacement?.let { fields["${prefix}diagnostics.leftKneeDisplacement"] = decimal(it) }
            diagnostics.lowerBodyHeight?.let { fields["${prefix}diagnostics.lowerBodyHeight"] = decimal(it) }
            diagnostics.noCountDurationMs?.let { fields["${prefix}diagnostics.noCountDurationMs"] = decimal(it) }
            diagnostics.rawBodyDisplacement?.let { fields["${prefix}diagnostics.rawBodyDisplacement"] = decimal(it) }
            diagnostics.rightFootDisplacement?.let { fields["${prefix}diagnostics.rightFootDisplacement"] = decimal(it) }
            diagnostics.rightKneeDisplacement?.let { fields["${prefix}diagnostics.rightKneeDisplacement"] = decimal(it) }
            diagnostics.takeoffThreshold?.let { fields["${prefix}diagnostics.takeoffThreshold"] = decimal(it) }
        }

        return fields
    }

    /**
     * Any value other than the two known ones is printed as its number, for example 2 becomes "2".
     */
    private fun cameraLensFacingName(cameraLensFacing: Int): String {
        return when (cameraLensFacing) {
            // Lens facing values: 0 = front, 1 = back.
            CameraSelector.LENS_FACING_FRONT -> "front"
            CameraSelector.LENS_FACING_BACK -> "back"
            else -> cameraLensFacing.toString()
        }
    }

    /**
     * The when has no else branch, so it compiles only while these three cases cover every phase.
     * A Preparing phase with 1234.56 ms remaining is shown as "preparing(1234.6)".
     */
    private fun phaseName(phase: TiduanJumpRopeCounterPhase): String {
        return when (phase) {
            is TiduanJumpRopeCounterPhase.DetectingPerson -> "detecting_person"
            is TiduanJumpRopeCounterPhase.Preparing -> "preparing(${milliseconds(phase.remainingMs)})"
            is TiduanJumpRopeCounterPhase.Counting -> "counting(${milliseconds(phase.elapsedMs)})"
        }
    }

    /**
     * One decimal place, for example 12.34 becomes "12.3". NaN and both infinities become "nil",
     * so NaN never appears in the text.
     */
    private fun milliseconds(value: Double): String {
        if (!value.isFinite()) {
            return "nil"
        }
        return String.format(Locale.US, "%.1f", value)
    }

    /**
     * Five decimal places for ratios and displacements, for example 0.123456 becomes "0.12346".
     * Non-finite values become "nil", as in milliseconds().
     */
    private fun decimal(value: Double): String {
        if (!value.isFinite()) {
            return "nil"
        }
        return String.format(Locale.US, "%.5f", value)
    }

    /**
     * Every public method passes its event name and its ordered field map here.
     */
    private fun logEvent(
        event: String,
        fields: Map<String, String>,
    ) {
    }
}
