/*
 * Media3 bitmap overlay that draws elapsed-timer text sized to the video. configure sets the frame
 * size and clears the cache. getBitmap redraws only when the timer text changes.
 */
package com.elberia.tiduan.feature.home

import android.graphics.Bitmap
import androidx.media3.common.util.Size
import androidx.media3.effect.BitmapOverlay

/** 视频烧录计时叠加层；计时文本不变时复用上一张位图 */
internal class TiduanTimerVideoBurnInOverlay(
    private val rawDurationMs: Long,
) : BitmapOverlay() {
    /**
     * These defaults apply until configure runs.
     */
    private var videoWidth = 720
    private var videoHeight = 1280
    private var lastTimerText: String? = null
    private var lastBitmap: Bitmap? = null

    override fun configure(videoSize: Size) {
        videoWidth = videoSize.width.coerceAtLeast(1)
        videoHeight = videoSize.height.coerceAtLeast(1)
        lastBitmap = null
        lastTimerText = null
    }

    override fun getBitmap(presentationTimeUs: Long): Bitmap {
        // Converts microseconds to milliseconds and clamps the result to 0..rawDurationMs. For
        // example, 2,500,000 µs becomes 2500 ms.
        val timerText = tiduanRecordingElapsedText(
            (presentationTimeUs / 1000L).coerceAtLeast(0L).coerceAtMost(rawDurationMs.coerceAtLeast(0L)),
        )
        val last = lastBitmap
        if (last != null && timerText == lastTimerText) return last
        val next = makeTiduanVideoBurnInBitmap(
            width = videoWidth,
            height = videoHeight,
            appInfo = null,
            logoBitmap = null,
            timerText = timerText,
            countText = null,
        )
        lastBitmap = next
        lastTimerText = timerText
        return next
    }
}
