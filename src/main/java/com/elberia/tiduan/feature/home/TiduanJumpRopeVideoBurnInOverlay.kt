/*
 * Media3 bitmap overlay that burns a jump-rope timer and count into video frames, using timing
 * data from the recognition draft. configure records the output size and clears the cache.
 * getBitmap then converts each frame's presentation time to elapsed exercise time and finds the
 * latest count at or before that time. It draws a new bitmap only when the timer or count text
 * changes.
 */
package com.elberia.tiduan.feature.home

import android.graphics.Bitmap
import androidx.media3.common.util.Size
import androidx.media3.effect.BitmapOverlay
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCountBurnInEvent
import com.elberia.tiduan.core.recognition.jumprope.formatTiduanJumpRopeTimerMilliseconds

/**
 * 在视频帧上烧录跳绳计时与计数的位图叠加层，文本不变时复用上一张位图。
 */
private class TiduanJumpRopeVideoBurnInOverlay(
    private val draft: TiduanRecognitionResultDraft
) : BitmapOverlay() {
    /**
     * Fallback portrait size used until configure supplies the real frame dimensions.
     */
    private var videoWidth = 720
    private var videoHeight = 1280

    /**
     * Cache key and value: while both texts match the previous frame, getBitmap returns lastBitmap
     * without drawing again.
     */
    private var lastTimerText: String? = null
    private var lastCountText: String? = null
    private var lastBitmap: Bitmap? = null

    override fun configure(videoSize: Size) {
        // Both dimensions are floored at 1, and the cache is cleared so the next frame is drawn
        // again at the new size.
        videoWidth = videoSize.width.coerceAtLeast(1)
        videoHeight = videoSize.height.coerceAtLeast(1)
        lastBitmap = null
        lastTimerText = null
        lastCountText = null
    }

    override fun getBitmap(presentationTimeUs: Long): Bitmap {
        // Converts microseconds to milliseconds, shifts so the timer starts at
        // timerVisibleStartMs, and clamps to 0..exerciseDurationMs. For example, 5_000_000 µs with
        // a start of 2000 gives 3000 ms.
        val elapsedMs = ((presentationTimeUs / 1_000L) - draft.timerVisibleStartMs)
            .coerceAtLeast(0L)
            .coerceAtMost(draft.exerciseDurationMs)
        val timerText = formatTiduanJumpRopeTimerMilliseconds(elapsedMs.toDouble())
        // Takes the last event at or before the frame, with a tiny tolerance for floating-point
        // time. When events are in ascending order, this is the most recent count; before the
        // first event, the count is 0.
        val count = draft.jumpRopeCountBurnInEvents
            .lastOrNull { it.elapsedMs <= elapsedMs + 0.000001 }
            ?.count
            ?: 0
        val countText = "${count.coerceAtLeast(0)} 个"
        val previousBitmap = lastBitmap
        if (previousBitmap != null && timerText == lastTimerText && countText == lastCountText) {
            return previousBitmap
        }

        val bitmap = makeTiduanVideoBurnInBitmap(
            width = videoWidth,
            height = videoHeight,
            appInfo = null,
            logoBitmap = null,
            timerText = timerText,
            countText = countText
        )
        lastBitmap = bitmap
        lastTimerText = timerText
        lastCountText = countText
        return bitmap
    }
}
