/*
 * Builds what a jump-rope recognition session shows and saves: overlay state for the camera
 * screen, the result draft written when the session ends, and the overlay description uploaded
 * with the raw video. On each counter output, tiduanJumpRopeOverlayState calls
 * tiduanJumpRopeGuideText to choose the prompt. At the end, tiduanJumpRopeRecognitionDraft merges
 * summary, performance, quality and last-output metadata into the draft. It also keeps the burn-in
 * events, target and timer start on the draft, so rawVideoMetadataForUpload can later describe the
 * count and timer overlays against the raw video's real length.
 */
package com.elberia.tiduan.feature.home

import androidx.camera.core.CameraSelector
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCountBurnInEvent
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCountdownToken
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterConfig
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterOutput
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterPhase
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopePerformanceMetrics
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeRecognitionSummary
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeTargetProgress
import com.elberia.tiduan.core.recognition.jumprope.tiduanJumpRopeRecognitionQuality
import com.elberia.tiduan.core.recognition.jumprope.recognitionMetadata
import com.elberia.tiduan.core.recognition.jumprope.mergedJsonObjects
import com.elberia.tiduan.core.recognition.jumprope.formatTiduanJumpRopeTimerMilliseconds
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordSource

import java.util.Locale

import kotlin.math.abs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal const val TiduanJumpRopeRecognitionType = "jump_rope"
internal const val TiduanJumpRopeTargetCountRecognitionType = "jump_rope_target_count"
internal const val TiduanJumpRopeVideoTailMs = 200L

/**
 * True only for the two jump-rope type strings; null and any other value give false.
 */
internal fun tiduanIsJumpRopeRecognitionProject(recognitionType: String?): Boolean =
    recognitionType == TiduanJumpRopeRecognitionType ||
        recognitionType == TiduanJumpRopeTargetCountRecognitionType

/**
 * Any lens value other than the front one, including unknown values, is reported as back.
 */
internal fun tiduanCameraPositionMetadata(cameraLensFacing: Int): String =
    if (cameraLensFacing == CameraSelector.LENS_FACING_FRONT) "front" else "back"

// Whole numbers are shown without decimals, everything else with one decimal place.
internal fun tiduanRecognitionResultText(value: Double): String {
    // NaN and infinities skip the whole-number check and go straight to the formatted branch.
    if (value.isFinite()) {
        // toLong truncates, so the equality holds only for values with no fraction that fit in a
        // Long: 3.0 gives "3", while 3.5 truncates to 3, fails the check and becomes "3.5".
        val wholeValue = value.toLong()
        if (wholeValue.toDouble() == value) {
            return wholeValue.toString()
        }
    }
    // Locale.US keeps a dot as the decimal separator whatever the device locale; 7.36 becomes
    // "7.4".
    return String.format(Locale.US, "%.1f", value)
}

internal fun tiduanRecognitionDraftMatchesResultText(
    draft: TiduanRecognitionResultDraft,
    resultText: String,
): Boolean {
    // Surrounding whitespace is ignored, and blank or non-numeric text gives false. The 1e-6
    // tolerance lets "12" match 12.0, but the one-decimal text "12.3" does not match a draft value
    // of 12.34.
    val parsed = resultText.trim().toDoubleOrNull() ?: return false
    return abs(parsed - draft.resultValue) < 0.000001
}

internal fun tiduanJumpRopeOverlayState(
    output: TiduanJumpRopeCounterOutput?,
    targetProgress: TiduanJumpRopeTargetProgress?,
    isRecognitionActive: Boolean,
    isFinishing: Boolean,
    hasFixedDuration: Boolean,
    recognitionType: String?,
    targetJumpCount: Int?,
): TiduanJumpRopeOverlayState? {
    // No overlay is produced while recognition is inactive or the session is finishing.
    if (!isRecognitionActive || isFinishing) {
        return null
    }
    // A null output gives a null phase, a count of 0 and no detected person.
    val phase = output?.phase
    val counting = phase as? TiduanJumpRopeCounterPhase.Counting
    val countdown = phase as? TiduanJumpRopeCounterPhase.Preparing
    val displaysCountingInterface = phase is TiduanJumpRopeCounterPhase.Counting
    val isPersonDetected = output?.isPersonDetected == true
    // Arguments are positional. The flag after the counting-interface flag is true with no phase
    // yet, during DetectingPerson, or while Counting without a detected person, and only that last
    // case picks the return-to-camera prompt. Elapsed timer text exists only while Counting.
    return TiduanJumpRopeOverlayState(
        countdown?.let {
            // Only in Preparing is the remaining time, converted from milliseconds to seconds,
            // turned into a countdown token; every other phase shows the fixed start label.
            TiduanJumpRopeCountdownToken.token(it.remainingMs / 1000.0).rawValue
        } ?: "开始",
        phase,
        tiduanJumpRopeGuideText(
            output = output,
            hasFixedDuration = hasFixedDuration,
            recognitionType = recognitionType,
            targetJumpCount = targetJumpCount,
        ),
        output?.count ?: 0,
        displaysCountingInterface,
        phase == null ||
            phase is TiduanJumpRopeCounterPhase.DetectingPerson ||
            (displaysCountingInterface && !isPersonDetected),
        if (displaysCountingInterface && !isPersonDetected) {
            "请回到镜头前"
        } else {
            "请在镜头前站稳"
        },
        targetProgress,
        counting?.elapsedMs?.let(::formatTiduanJumpRopeTimerMilliseconds),
        isPersonDetected,
    )
}

/**
 * Branches are tried in order. A lost person while Counting overrides everything. Fixed-duration
 * counting uses the counter's own guide text. Counting with no target picks one of two fixed texts
 * depending on whether the type is the plain jump-rope type. Everything else, including Counting
 * with a target and no fixed duration, uses the counter's guide text, or the standing prompt when
 * the output is null.
 */
private fun tiduanJumpRopeGuideText(
    output: TiduanJumpRopeCounterOutput?,
    hasFixedDuration: Boolean,
    recognitionType: String?,
    targetJumpCount: Int?,
): String = when {
    output?.phase is TiduanJumpRopeCounterPhase.Counting && output.isPersonDetected == false -> {
        "请回到镜头前"
    }
    output?.phase is TiduanJumpRopeCounterPhase.Counting && hasFixedDuration -> {
        output.guideText
    }
    output?.phase is TiduanJumpRopeCounterPhase.Counting &&
        targetJumpCount == null &&
        recognitionType != TiduanJumpRopeRecognitionType -> {
        "识别中，点击结束计时"
    }
    output?.phase is TiduanJumpRopeCounterPhase.Counting && targetJumpCount == null -> {
        "识别中，点击结束记录"
    }
    else -> output?.guideText ?: "请在镜头前站稳"
}

internal fun tiduanJumpRopeRecognitionDraft(
    cameraLensFacing: Int,
    exerciseDurationMs: Long,
    jumpRopeCountBurnInEvents: List<TiduanJumpRopeCountBurnInEvent>,
    output: TiduanJumpRopeCounterOutput?,
    performanceMetrics: TiduanJumpRopePerformanceMetrics,
    prepareCountdownMs: Long,
    recognitionConfig: TiduanJumpRopeCounterConfig = TiduanJumpRopeCounterConfig.Default,
    recognitionType: String?,
    resultUnitCode: String,
    resultValue: Double,
    summary: TiduanJumpRopeRecognitionSummary,
    targetJumpCount: Int?,
    timerVisibleStartMs: Long,
): TiduanRecognitionResultDraft {
    // Quality is derived from the summary, the runtime metrics and the exercise duration as a
    // Double.
    val quality = tiduanJumpRopeRecognitionQuality(summary, performanceMetrics, exerciseDurationMs.toDouble())
    // A null output adds an empty object, so the merge always receives four objects.
    val recognitionMetadata = mergedJsonObjects(
        summary.recognitionMetadata(
            cameraPosition = tiduanCameraPositionMetadata(cameraLensFacing),
            config = recognitionConfig,
            prepareCountdownMs = prepareCountdownMs.toDouble(),
            recognitionType = recognitionType ?: TiduanJumpRopeRecognitionType,
            targetJumpCount = targetJumpCount,
        ),
        performanceMetrics.recognitionMetadata,
        quality.getRecognitionMetadata(),
        output?.tiduanOutputMetadata().orEmptyJsonObject(),
    )
    // Positional: source, result value, raw-video metadata, recognition metadata, then the timing,
    // target and event fields that the upload extension reads back.
    return TiduanRecognitionResultDraft(
        TiduanExerciseRecordSource.ai_recognition,
        resultValue,
        buildJsonObject {
            put("exerciseDurationMs", exerciseDurationMs)
            put("prepareCountdownMs", prepareCountdownMs)
            // A null type is stored as the plain jump-rope type, matching the recognition
            // metadata.
            put("recognitionType", recognitionType ?: TiduanJumpRopeRecognitionType)
            put("resultUnitCode", resultUnitCode)
            put("timerVisibleStartMs", timerVisibleStartMs)
            // targetJumpCount is written only when present.
            targetJumpCount?.let { put("targetJumpCount", it) }
            put("jumpRopeCountBurnInEventCount", jumpRopeCountBurnInEvents.size)
            // With no events, the last count is 0.
            put("jumpRopeCountBurnInLastCount", jumpRopeCountBurnInEvents.lastOrNull()?.count ?: 0)
        },
        recognitionMetadata,
        exerciseDurationMs,
        prepareCountdownMs,
        targetJumpCount,
        timerVisibleStartMs,
        jumpRopeCountBurnInEvents,
    )
}

/**
 * The stored raw metadata is combined with an overlay description built from the actual raw video
 * duration.
 */
internal fun TiduanRecognitionResultDraft.rawVideoMetadataForUpload(rawDurationMs: Long): JsonObject =
    mergedJsonObjects(
        rawVideoMetadata,
        tiduanJumpRopeBurnInOverlayMetadata(rawDurationMs),
    )

private fun TiduanRecognitionResultDraft.tiduanJumpRopeBurnInOverlayMetadata(
    rawDurationMs: Long,
): JsonObject {
    // Negative durations are clamped to 0 before becoming the visible duration of both the count
    // and the timer overlays.
    val rawDuration = rawDurationMs.coerceAtLeast(0L).toDouble()
    // No target means an elapsed timer. With a target, the timer counts down from
    // exerciseDurationMs.
    val timer = if (targetJumpCount == null) {
        buildJsonObject {
            put("type", "elapsed")
        }
    } else {
        buildJsonObject {
            put("totalMs", exerciseDurationMs.toDouble())
            put("type", "countdown")
        }
    }
    // Both overlays start at timerVisibleStartMs on the raw-video timeline; for example, a 30000
    // ms video started at 3000 gives visibleStartMs 3000.0 and visibleDurationMs 30000.0.
    return buildJsonObject {
        put(
            "burnInOverlay",
            buildJsonObject {
                put(
                    "appInfo",
                    buildJsonObject {
                        // These branding values are fixed and do not depend on the session.
                        put("logoAssetName", "TiduanAppLogo")
                        put("preset", "default")
                        put("subtitle", "天天打卡")
                        put("title", "土豆同学")
                    },
                )
                put(
                    "jumpRopeCount",
                    buildJsonObject {
                        put(
                            "events",
                            JsonArray(jumpRopeCountBurnInEvents.map { event -> event.getJsonValue() }),
                        )
                        put("shouldRender", true)
                        put("visibleDurationMs", rawDuration)
                        put("visibleStartMs", timerVisibleStartMs.toDouble())
                    },
                )
                put("sourceTimeline", "raw_video")
                put(
                    "timer",
                    buildJsonObject {
                        put("direction", timer)
                        put("displayStyle", "timing")
                        // finalElapsedMs is the exercise duration for both the elapsed and the
                        // countdown timers.
                        put("finalElapsedMs", exerciseDurationMs.toDouble())
                        put("shouldRender", true)
                        put("visibleDurationMs", rawDuration)
                        put("visibleStartMs", timerVisibleStartMs.toDouble())
                    },
                )
                put("version", 1)
            },
        )
    }
}

private fun TiduanJumpRopeCountBurnInEvent.getJsonValue(): JsonObject =
    buildJsonObject {
        put("count", count)
        put("elapsedMs", elapsedMs.toDouble())
    }

/**
 * Keys are flattened with an "output." prefix. Diagnostics are added only when present, and
 * takeoffTrigger only when it is non-null.
 */
private fun TiduanJumpRopeCounterOutput.tiduanOutputMetadata(): JsonObject = buildJsonObject {
    put("output.count", count)
    put("output.didCountJump", didCountJump)
    put("output.didStartCounting", didStartCounting)
    put("output.didStartPreparing", didStartPreparing)
    put("output.isPersonDetected", isPersonDetected)
    put("output.phase", phase.getMetadataName())
    diagnostics?.let { diagnostics ->
        put("output.diagnostics.motionState", diagnostics.motionState)
        diagnostics.takeoffTrigger?.let { put("output.diagnostics.takeoffTrigger", it) }
    }
}

/**
 * DetectingPerson is matched as a single value, and the other two phases are matched by type.
 */
private fun TiduanJumpRopeCounterPhase.getMetadataName(): String = when (this) {
    TiduanJumpRopeCounterPhase.DetectingPerson -> "detecting_person"
    is TiduanJumpRopeCounterPhase.Preparing -> "preparing"
    is TiduanJumpRopeCounterPhase.Counting -> "counting"
}

// Missing output metadata is merged as an empty object.
private fun JsonObject?.orEmptyJsonObject(): JsonObject = this ?: buildJsonObject {}
