/*
 * Burns app info, a timer and a jump-rope count into video frames as a Media3 bitmap overlay. For
 * each frame, getBitmap turns the presentation time into milliseconds and maps it to source-video
 * time through the metadata's time mapper. It then asks the timer and the count for their texts.
 * It draws a new bitmap only when either text differs from the last one drawn. configure records
 * the output size and clears that cache.
 */
package com.elberia.tiduan.feature.home

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.media3.common.util.Size
import androidx.media3.effect.BitmapOverlay
import com.elberia.tiduan.R

internal class TiduanVideoBurnInOverlay(
    context: Context,
    private val metadata: TiduanVideoBurnInOverlayMetadata,
) : BitmapOverlay() {
    private val logoBitmap = BitmapFactory.decodeResource(
        context.resources,
        R.drawable.tiduan_app_logo,
    )
    /**
     * These default dimensions are used until configure supplies the real video size.
     */
    private var videoWidth = 720
    private var videoHeight = 1280
    private var lastBitmap: Bitmap? = null
    private var lastTimerText: String? = null
    private var lastCountText: String? = null

    override fun configure(videoSize: Size) {
        videoWidth = videoSize.width.coerceAtLeast(1)
        videoHeight = videoSize.height.coerceAtLeast(1)
        // The cached bitmap was drawn at the old size, so the texts are cleared too, which forces
        // a redraw on the next frame.
        lastBitmap = null
        lastTimerText = null
        lastCountText = null
    }

    override fun getBitmap(presentationTimeUs: Long): Bitmap {
        // Converts microseconds to milliseconds and clamps negative times to zero: 1_500_000 µs
        // gives 1500.0 ms.
        val playbackTimeMs = (presentationTimeUs / 1_000L).coerceAtLeast(0L).toDouble()
        val rawVideoTimeMs = metadata.timeMapper.rawVideoTimeMs(playbackTimeMs)
        // A null mapped time, which happens when playback falls outside every clip range, makes
        // both texts null.
        val timerText = rawVideoTimeMs
            ?.let { metadata.timer?.displayText(it) }
        val countText = rawVideoTimeMs
            ?.let { metadata.jumpRopeCount?.displayText(it) }
        // Reuse the previous frame while the displayed texts are unchanged.
        val previous = lastBitmap
        // App info is not compared here because it comes from the fixed metadata for every frame.
        if (previous != null && timerText == lastTimerText && countText == lastCountText) {
            return previous
        }
        return makeTiduanVideoBurnInBitmap(
            videoWidth,
            videoHeight,
            metadata.appInfo,
            logoBitmap,
            timerText,
            countText,
        ).also {
            lastBitmap = it
            lastTimerText = timerText
            lastCountText = countText
        }
    }
}
