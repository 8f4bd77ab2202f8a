package com.elberia.tiduan.feature.home

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.roundToLong

/**
 * All values except widthPx are fixed when the handler is built. widthPx is passed as state, so
 * the track width used is the one at tap time.
 */
private class TiduanCoverFrameSliderPointerHandler(
    private val enabled: Boolean,
    private val onPreviewChange: (Long) -> Unit,
    private val onCommit: (Long) -> Unit,
    private val clampedValueMs: Long,
    private val maxDurationMs: Long,
    private val durationMs: Long,
    private val widthPx: MutableIntState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // When disabled, no tap detector is installed, so taps are ignored.
        if (!enabled) {
            return
        }

        // A tap jumps straight to the tapped frame: preview it and commit it at once.
        detectTapGestures(
            onTap = { offset ->
                TiduanCoverFrameSliderFrameTimeForOffset(
                    valueMs = clampedValueMs,
                    maxDurationMs = maxDurationMs,
                    fallbackDurationMs = durationMs,
                    trackWidthPx = widthPx,
                    offsetX = offset.x
                ).also { nextFrameTimeMs ->
                    onPreviewChange(nextFrameTimeMs)
                    // The preview is sent before the commit, so the shown frame already matches
                    // the committed time.
                    onCommit(nextFrameTimeMs)
                }
            }
        )
    }
}

/**
 * The frame time under offsetX on the track: the tapped fraction of the width times the duration
 * (maxDurationMs, or fallbackDurationMs when that is not positive). Without a measured track or a
 * duration the current value is kept.
 */
private fun TiduanCoverFrameSliderFrameTimeForOffset(
    valueMs: Long,
    maxDurationMs: Long,
    fallbackDurationMs: Long,
    trackWidthPx: MutableIntState,
    offsetX: Float,
): Long {
    val durationMs = if (maxDurationMs > 0L) maxDurationMs else fallbackDurationMs
    val widthPx = trackWidthPx.intValue
    if (widthPx <= 0 || durationMs <= 0L) return valueMs
    return ((offsetX / widthPx).coerceIn(0f, 1f) * durationMs).roundToLong()
}
