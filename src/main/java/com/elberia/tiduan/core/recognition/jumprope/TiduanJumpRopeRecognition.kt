/*
 * Helpers for jump-rope recognition: they read the elapsed time and count events from counter
 * output, decide whether an exercise variant sets a target jump count or a duration, turn
 * milliseconds into display values and timer text, and build JSON metadata plus a quality grade
 * from a recognition summary and performance metrics. When the type is "jump_rope_target_count",
 * the score becomes the time taken rather than the number of jumps. Non-finite or negative
 * durations are turned into null or 0.0 before they reach JSON.
 */
package com.elberia.tiduan.core.recognition.jumprope

import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectVariantView
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal fun tiduanJumpRopeCountingElapsedMs(
    output: TiduanJumpRopeCounterOutput,
): Double? {
    // Any phase other than Counting gives null, as does an elapsed time that is NaN, infinite or
    // negative.
    val counting = output.phase as? TiduanJumpRopeCounterPhase.Counting ?: return null
    return counting.elapsedMs.takeIf { it.isFinite() && it >= 0.0 }
}

internal fun tiduanJumpRopeCountBurnInEvents(
    output: TiduanJumpRopeCounterOutput,
    events: List<TiduanJumpRopeCountBurnInEvent>,
): List<TiduanJumpRopeCountBurnInEvent> {
    // Outside Counting the list comes back unchanged and unsorted.
    val counting = output.phase as? TiduanJumpRopeCounterPhase.Counting ?: return events
    val elapsedMs = counting.elapsedMs
    val updatedEvents = events.toMutableList()
    // The (0, 0.0) start marker is added only once, so a repeated start flag cannot duplicate it.
    if (output.didStartCounting && updatedEvents.none { it.count == 0 && it.elapsedMs == 0.0 }) {
        updatedEvents.add(TiduanJumpRopeCountBurnInEvent(count = 0, elapsedMs = 0.0))
    }
    // A counted jump is stamped with the current elapsed time; jump events are not deduplicated,
    // so passing the same output twice adds the event twice.
    if (output.didCountJump) {
        updatedEvents.add(TiduanJumpRopeCountBurnInEvent(count = output.count, elapsedMs = elapsedMs))
    }
    // Sorting by time and then by count keeps the start marker ahead of any jump that also sits at
    // 0.0 ms.
    return updatedEvents.sortedWith(
        compareBy<TiduanJumpRopeCountBurnInEvent> { it.elapsedMs }.thenBy { it.count },
    )
}

internal fun tiduanJumpRopeTargetCount(
    recognitionType: String?,
    variant: TiduanExerciseProjectVariantView,
): Int? {
    return variant.value
        ?.takeIf {
            // The unit match is exact and case-sensitive, unlike the duration units below. The
            // value must be a positive whole number: 100.0 gives 100, while 100.5 or 0.0 gives
            // null. Values beyond the Int range saturate in toInt and so fail the equality check.
            recognitionType == "jump_rope_target_count" &&
                variant.unitCode == "count" &&
                it.isFinite() &&
                it > 0 &&
                it.toInt().toDouble() == it
        }
        ?.toInt()
}

internal fun tiduanJumpRopeTargetProgress(
    recognitionType: String?,
    variant: TiduanExerciseProjectVariantView,
    recognizedCount: Int,
): TiduanJumpRopeTargetProgress? {
    val target = tiduanJumpRopeTargetCount(recognitionType, variant) ?: return null
    // A negative count is treated as 0, and overshoot leaves nothing remaining: a target of 100
    // with 120 recognized gives a remaining count of 0.
    val recognized = recognizedCount.coerceAtLeast(0)
    return TiduanJumpRopeTargetProgress(
        targetCount = target,
        recognizedCount = recognized,
        remainingCount = (target - recognized).coerceAtLeast(0),
    )
}

internal fun tiduanJumpRopeRecognizedScore(
    recognitionType: String?,
    exerciseDurationMs: Double,
    resultUnitCode: String,
    recognizedCount: Int,
): Double =
    if (recognitionType == "jump_rope_target_count") {
        // In target-count mode the score is the exercise duration, floored in the result unit.
        tiduanFlooredDisplayValue(
            baseMilliseconds = exerciseDurationMs,
            resultUnitCode = resultUnitCode,
        )
    } else {
        recognizedCount.toDouble()
    }

/**
 * The unit is trimmed and lowercased. "ms" rounds to whole milliseconds, "min" floors to a tenth
 * of a minute, and every other unit, including "s", floors to a tenth of a second. For 95_999 ms
 * this gives 95.9 with "s" and 1.5 with "min".
 */
internal fun tiduanFlooredDisplayValue(
    baseMilliseconds: Double,
    resultUnitCode: String,
): Double =
    when (resultUnitCode.trim().lowercase(Locale.ROOT)) {
        "ms" -> max(0.0, baseMilliseconds).roundToLong().toDouble()
        "min" -> floor(max(0.0, baseMilliseconds) / 60_000.0 * 10.0) / 10.0
        else -> floor(max(0.0, baseMilliseconds) / 1_000.0 * 10.0) / 10.0
    }

internal fun tiduanJumpRopeVariantDurationMs(
    variant: TiduanExerciseProjectVariantView,
): Double? {
    // Null comes back for a missing, non-positive or non-finite value, or for an unknown unit; 2
    // with unit "min" gives 120_000.0.
    val value = variant.value?.takeIf { it.isFinite() && it > 0.0 } ?: return null
    return when (variant.unitCode?.trim()?.lowercase(Locale.ROOT)) {
        "s" -> value * 1_000.0
        "ms" -> value
        "min" -> value * 60_000.0
        else -> null
    }
}

// Up to one minute shows seconds and hundredths; beyond that minutes and seconds.
internal fun formatTiduanJumpRopeTimerMilliseconds(milliseconds: Double): String {
    // Non-finite input shows as zero, and fractional milliseconds are truncated.
    val totalMilliseconds =
        if (milliseconds.isFinite()) {
            max(0.0, milliseconds).toLong()
        } else {
            0L
        }
    // For 59_876 ms the hundredths are 5987, giving 59 seconds and 87 centiseconds, so "59:87".
    // Exactly 60_000 ms still uses the first branch and shows "60:00", while 125_000 ms shows
    // "02:05".
    val hundredths = totalMilliseconds / 10L
    val wholeSeconds = hundredths / 100L
    val remainingCentiseconds = hundredths % 100L
    return if (totalMilliseconds <= 60_000L) {
        "%02d:%02d".format(Locale.US, wholeSeconds, remainingCentiseconds)
    } else {
        "%02d:%02d".format(Locale.US, wholeSeconds / 60L, wholeSeconds % 60L)
    }
}

/**
 * Summary durations that are invalid are written as 0.0. Config ratios and prepareCountdownMs go
 * in unchanged, countTrigger and type are constants, and targetJumpCount is written only when it
 * is non-null.
 */
internal fun TiduanJumpRopeRecognitionSummary.recognitionMetadata(
    cameraPosition: String,
    config: TiduanJumpRopeCounterConfig = TiduanJumpRopeCounterConfig.Default,
    prepareCountdownMs: Double,
    recognitionType: String = "jump_rope",
    targetJumpCount: Int? = null,
): JsonObject =
    buildJsonObject {
        put("acceptedPoseFrameCount", acceptedPoseFrameCount)
        put("algorithmVersion", algorithmVersion)
        put("cameraPosition", cameraPosition)
        put("countedJumps", countedJumps)
        put("countTrigger", "takeoff")
        put("droppedPoseFrameCount", droppedPoseFrameCount)
        put("exerciseDurationMs", sanitizedNonNegativeFinite(exerciseDurationMs) ?: 0.0)
        put("footTakeoffDisplacementRatio", config.footTakeoffDisplacementRatio)
        put("kneeTakeoffDisplacementRatio", config.kneeTakeoffDisplacementRatio)
        put("landingReturnRatio", config.landingReturnRatio)
        put("longestPoseLostWindowMs", sanitizedNonNegativeFinite(longestPoseLostWindowMs) ?: 0.0)
        put("minimumKeypointConfidence", config.minimumKeypointConfidence)
        put("poseFrameCount", poseFrameCount)
        put("poseLostWindowCount", poseLostWindowCount.coerceAtLeast(0))
        put("poseLostDurationMs", sanitizedNonNegativeFinite(poseLostDurationMs) ?: 0.0)
        put("prepareCountdownMs", prepareCountdownMs)
        put("recognitionType", recognitionType)
        // A null or invalid start-to-counting time is written as 0.0.
        put("startToCountingMs", reliableStartToCountingMs(startToCountingMs) ?: 0.0)
        put(
            "suppressedTakeoffReasonCounts",
            buildJsonObject {
                // Map keys become JSON keys, and negative counts are clamped to 0.
                suppressedTakeoffReasonCounts.forEach { (reason, count) ->
                    put(reason, count.coerceAtLeast(0))
                }
            },
        )
        put("takeoffDisplacementRatio", config.takeoffDisplacementRatio)
        put("type", "jump_rope")
        put("sensitivity", sensitivity ?: "unknown")
        targetJumpCount?.let { put("targetJumpCount", it) }
    }

private fun reliableStartToCountingMs(value: Double?): Double? =
    value?.let { sanitizedNonNegativeFinite(it) }

/**
 * Each max duration that is non-finite or negative becomes 0.0, and each count is clamped to at
 * least 0.
 */
internal val TiduanJumpRopePerformanceMetrics.recognitionMetadata: JsonObject
    get() =
        buildJsonObject {
            put("droppedAudioCueCount", droppedAudioCueCount.coerceAtLeast(0))
            put("maxBackgroundProcessingDurationMs", sanitizedNonNegativeFinite(maxBackgroundProcessingDurationMs) ?: 0.0)
            put("maxMainDeliveryLagMs", sanitizedNonNegativeFinite(maxMainDeliveryLagMs) ?: 0.0)
            put("maxRecognitionFrameGapMs", sanitizedNonNegativeFinite(maxRecognitionFrameGapMs) ?: 0.0)
            put("maxVisionDurationMs", sanitizedNonNegativeFinite(maxVisionDurationMs) ?: 0.0)
            put("recognitionFrameCount", recognitionFrameCount.coerceAtLeast(0))
            put("slowVisionFrameCount", slowVisionFrameCount.coerceAtLeast(0))
            put("throttledFrameCount", throttledFrameCount.coerceAtLeast(0))
        }

internal fun tiduanJumpRopeRecognitionQuality(
    summary: TiduanJumpRopeRecognitionSummary,
    performanceMetrics: TiduanJumpRopePerformanceMetrics,
    exerciseDurationMs: Double,
): TiduanJumpRopeRecognitionQuality {
    // Floors of 1 avoid division by zero; with no frames, the ratio is just the raw count over 1.
    val poseFrameDenominator = max(1, summary.poseFrameCount)
    val recognitionFrameDenominator = max(1, performanceMetrics.recognitionFrameCount)
    val droppedPoseFrameRatio = summary.droppedPoseFrameCount.toDouble() / poseFrameDenominator
    val slowVisionFrameRatio =
        performanceMetrics.slowVisionFrameCount.toDouble() / recognitionFrameDenominator
    // A zero or negative exercise duration gives a pose-lost ratio of 0.
    val poseLostRatio =
        if (exerciseDurationMs > 0.0) {
            summary.poseLostDurationMs / exerciseDurationMs
        } else {
            0.0
        }
    // Reasons are listed in a fixed order, each with its own threshold.
    val reasons = buildList {
        if (summary.acceptedPoseFrameCount < 8) add("low_pose_frame_count")
        if (droppedPoseFrameRatio >= 0.35) add("high_dropped_pose_frame_ratio")
        if (slowVisionFrameRatio >= 0.25) add("high_slow_vision_frame_ratio")
        if (poseLostRatio >= 0.20) add("high_pose_lost_duration_ratio")
    }
    // Too few pose frames or too many dropped frames makes the result unreliable; any other reason
    // only degrades it. For example, 20 accepted frames, 10 of 100 pose frames dropped and 30 of
    // 100 frames slow give only high_slow_vision_frame_ratio, so the level is "degraded".
    val level =
        when {
            reasons.any { it == "low_pose_frame_count" || it == "high_dropped_pose_frame_ratio" } ->
                "unreliable"
            reasons.isNotEmpty() ->
                "degraded"
            else ->
                "reliable"
        }

    return TiduanJumpRopeRecognitionQuality(
        acceptedPoseFrameCount = summary.acceptedPoseFrameCount,
        droppedPoseFrameRatio = droppedPoseFrameRatio,
        level = level,
        poseLostDurationRatio = poseLostRatio,
        reasons = reasons,
        slowVisionFrameRatio = slowVisionFrameRatio,
    )
}

/**
 * When a key repeats, the value from the later object replaces the earlier one.
 */
internal fun mergedJsonObjects(vararg objects: JsonObject): JsonObject =
    buildJsonObject {
        objects.forEach { jsonObject ->
            jsonObject.forEach { (key, value) -> put(key, value) }
        }
    }

/**
 * NaN, the infinities and negative numbers give null; most callers then fall back to 0.0.
 */
private fun sanitizedNonNegativeFinite(value: Double): Double? =
    value.takeIf { it.isFinite() && it >= 0.0 }
