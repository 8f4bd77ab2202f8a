/*
 * Derives the recording screen's display state from the current recording mode: the primary
 * button's enabled flag, label and visual role, the viewfinder timer text, and the timer
 * formatting and refresh rate. tiduanRecordingModeFromJumpRope turns jump-rope counter output into
 * a TiduanRecordingMode, which the button and viewfinder functions then branch on. Progress modes
 * (countdown, detection, preparing, capped jump counting, finishing) always get a disabled button.
 * Modes the user can stop get a button enabled only when a variant is selected, the camera is
 * ready and the result unit is usable. tiduanTimeBasedVariantDurationMs turns a variant's value
 * and unit into milliseconds.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterPhase
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectVariantView
import java.util.Locale

internal fun tiduanPrimaryRecordingButtonState(
    mode: TiduanRecordingMode,
    exerciseType: String,
    recognitionType: String?,
    hasSelectedVariant: Boolean,
    isCameraReady: Boolean,
    isJumpRopeProject: Boolean,
    isJumpRopeResultUnitSupported: Boolean
): TiduanPrimaryRecordingButtonState {
    // Only jump-rope projects are limited by unit support; for any other project this is true.
    val canUseCurrentResultUnit = !isJumpRopeProject || isJumpRopeResultUnitSupported
    return when (mode) {
        TiduanRecordingMode.Idle -> TiduanPrimaryRecordingButtonState(
            isActionEnabled = hasSelectedVariant && isCameraReady && canUseCurrentResultUnit,
            title = tiduanRecordingStartButtonTitle(
                exerciseType = exerciseType,
                recognitionType = recognitionType
            ),
            visualRole = TiduanPrimaryRecordingButtonVisualRole.Start
        )

        is TiduanRecordingMode.TimingRecording -> TiduanPrimaryRecordingButtonState(
            isActionEnabled = hasSelectedVariant && isCameraReady && canUseCurrentResultUnit,
            title = "结束计时",
            visualRole = TiduanPrimaryRecordingButtonVisualRole.ManualStop
        )

        // Progress states are never tappable.
        is TiduanRecordingMode.CountdownRecording -> TiduanPrimaryRecordingButtonState(
            isActionEnabled = false,
            title = tiduanFormatRecordingTimerMilliseconds(
                milliseconds = mode.remainingMs,
                displayStyle = TiduanRecordingTimerDisplayStyle.MinuteSecond
            ),
            visualRole = TiduanPrimaryRecordingButtonVisualRole.DisabledProgress
        )

        is TiduanRecordingMode.ManualRecording -> TiduanPrimaryRecordingButtonState(
            isActionEnabled = hasSelectedVariant && isCameraReady && canUseCurrentResultUnit,
            title = "结束记录",
            visualRole = TiduanPrimaryRecordingButtonVisualRole.ManualStop
        )

        // Both jump-rope setup phases share one disabled recognizing label.
        TiduanRecordingMode.JumpRopeDetectingPerson,
        TiduanRecordingMode.JumpRopePreparing ->
            TiduanPrimaryRecordingButtonState(
                isActionEnabled = false,
                title = "识别中",
                visualRole = TiduanPrimaryRecordingButtonVisualRole.DisabledProgress
            )

        is TiduanRecordingMode.JumpRopeCounting -> {
            val targetJumpCount = mode.targetJumpCount
            when {
                // A fixed duration takes precedence over a jump target, so a timed session with a
                // target still shows no remaining count.
                mode.hasFixedDuration -> TiduanPrimaryRecordingButtonState(
                    isActionEnabled = false,
                    title = "识别中",
                    visualRole = TiduanPrimaryRecordingButtonVisualRole.DisabledProgress
                )

                // Shows jumps left, floored at zero: a target of 100 with 37 recognized gives
                // "63个", and 105 recognized gives "0个".
                targetJumpCount != null -> TiduanPrimaryRecordingButtonState(
                    isActionEnabled = false,
                    title = "${(targetJumpCount - mode.recognizedJumpCount).coerceAtLeast(0)}个",
                    visualRole = TiduanPrimaryRecordingButtonVisualRole.DisabledProgress
                )

                else -> TiduanPrimaryRecordingButtonState(
                    isActionEnabled = hasSelectedVariant && isCameraReady && canUseCurrentResultUnit,
                    title = if (recognitionType == "jump_rope_target_count") {
                        "结束计时"
                    } else {
                        "结束记录"
                    },
                    visualRole = TiduanPrimaryRecordingButtonVisualRole.ManualStop
                )
            }
        }

        TiduanRecordingMode.Finishing -> TiduanPrimaryRecordingButtonState(
            isActionEnabled = false,
            title = "处理中",
            visualRole = TiduanPrimaryRecordingButtonVisualRole.DisabledProgress
        )
    }
}

internal fun tiduanRecordingStartButtonTitle(
    exerciseType: String,
    recognitionType: String?
): String = when {
    // Checked before exerciseType, so a jump-rope project gets the record label even when its
    // exercise type is "timing".
    tiduanIsJumpRopeRecognitionProject(recognitionType) -> "开始记录"
    exerciseType == "timing" -> "开始计时"
    else -> "开始记录"
}

/**
 * Returns null for modes with no running clock; jump-rope counting shows no viewfinder timer
 * either.
 */
internal fun tiduanRecordingViewfinderTimerText(
    mode: TiduanRecordingMode,
    displayStyle: TiduanRecordingTimerDisplayStyle
): String? = when (mode) {
    TiduanRecordingMode.Idle,
    TiduanRecordingMode.JumpRopeDetectingPerson,
    TiduanRecordingMode.JumpRopePreparing,
    TiduanRecordingMode.Finishing -> null

    is TiduanRecordingMode.TimingRecording -> tiduanFormatRecordingTimerMilliseconds(
        milliseconds = mode.elapsedMs,
        displayStyle = displayStyle
    )

    is TiduanRecordingMode.CountdownRecording -> tiduanFormatRecordingTimerMilliseconds(
        milliseconds = mode.elapsedMs,
        displayStyle = TiduanRecordingTimerDisplayStyle.MinuteSecond
    )

    is TiduanRecordingMode.ManualRecording -> tiduanFormatRecordingTimerMilliseconds(
        milliseconds = mode.elapsedMs,
        displayStyle = displayStyle
    )

    is TiduanRecordingMode.JumpRopeCounting -> null
}

internal fun tiduanFormatRecordingTimerMilliseconds(
    milliseconds: Long,
    displayStyle: TiduanRecordingTimerDisplayStyle
): String {
    // Negative inputs are clamped so they format as "00:00".
    val safeMilliseconds = milliseconds.coerceAtLeast(0L)
    return when (displayStyle) {
        TiduanRecordingTimerDisplayStyle.Timing -> {
            val centiseconds = safeMilliseconds / 10L
            val totalSeconds = centiseconds / 100L
            val remainingCentiseconds = centiseconds % 100L
            // Up to one minute the two fields are seconds and centiseconds, e.g. 12_345 ms gives
            // 1234 cs and "12:34"; exactly 60_000 ms gives "60:00". Past that the format switches
            // to minutes and seconds, e.g. 75_000 ms gives "01:15".
            if (safeMilliseconds <= 60_000L) {
                "%02d:%02d".format(Locale.US, totalSeconds, remainingCentiseconds)
            } else {
                val minutes = totalSeconds / 60L
                val seconds = totalSeconds % 60L
                "%02d:%02d".format(Locale.US, minutes, seconds)
            }
        }

        TiduanRecordingTimerDisplayStyle.MinuteSecond -> {
            val totalSeconds = safeMilliseconds / 1_000L
            val minutes = totalSeconds / 60L
            val seconds = totalSeconds % 60L
            "%02d:%02d".format(Locale.US, minutes, seconds)
        }
    }
}

internal fun tiduanRecordingElapsedRefreshIntervalMs(
    displayStyle: TiduanRecordingTimerDisplayStyle
): Long = when (displayStyle) {
    // Matches the resolution each style shows: centiseconds tick every 10 ms, minute-second text
    // needs no finer than 100 ms.
    TiduanRecordingTimerDisplayStyle.Timing -> 10L
    TiduanRecordingTimerDisplayStyle.MinuteSecond -> 100L
}

internal fun tiduanTimeBasedVariantDurationMs(
    variant: TiduanExerciseProjectVariantView?
): Long? {
    // A null variant, a null, non-finite or non-positive value all give null; past this line
    // variant is known non-null.
    val safeValue = variant?.value?.takeIf { it.isFinite() && it > 0.0 } ?: return null
    // Units match after trimming and lower-casing, e.g. " Min " with value 1.5 gives 90_000 ms; an
    // unknown or null unit gives null.
    return when (variant.unitCode?.trim()?.lowercase(Locale.ROOT)) {
        "minute", "minutes", "min" -> (safeValue * 60_000.0).toLong()
        "second", "seconds", "sec", "secs", "s" -> (safeValue * 1_000.0).toLong()
        "millisecond", "milliseconds", "ms" -> safeValue.toLong()
        else -> null
    }?.coerceAtLeast(1L)
}

internal fun tiduanRecordingModeFromJumpRope(
    generation: Int?,
    outputPhase: TiduanJumpRopeCounterPhase?,
    isFinishing: Boolean,
    fixedDurationMs: Double?,
    recognizedJumpCount: Int,
    targetJumpCount: Int?
): TiduanRecordingMode = when {
    // Checked in order: finishing overrides everything, then a missing generation means no
    // session, then the counter phase; a null or any other phase falls through to detecting a
    // person.
    isFinishing -> TiduanRecordingMode.Finishing
    generation == null -> TiduanRecordingMode.Idle
    outputPhase is TiduanJumpRopeCounterPhase.Counting ->
        TiduanRecordingMode.JumpRopeCounting(
            hasFixedDuration = fixedDurationMs != null,
            recognizedJumpCount = recognizedJumpCount,
            targetJumpCount = targetJumpCount
        )

    outputPhase is TiduanJumpRopeCounterPhase.Preparing ->
        TiduanRecordingMode.JumpRopePreparing

    else -> TiduanRecordingMode.JumpRopeDetectingPerson
}
