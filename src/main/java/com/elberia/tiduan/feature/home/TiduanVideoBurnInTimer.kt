/*
 * Builds the timer text for a source-video time inside a visible window, counting up or down and
 * formatting the result in the chosen style.
 */
package com.elberia.tiduan.feature.home

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

internal data class TiduanVideoBurnInTimer(
    val displayStyle: TiduanVideoBurnInTimerDisplayStyle,
    val direction: TiduanVideoBurnInTimerDirection,
    val finalElapsedMs: Double?,
    val visibleDurationMs: Double,
    val visibleStartMs: Double,
) {
    fun displayText(rawVideoTimeMs: Double): String? {
        // NaN or infinite times produce no text.
        if (!rawVideoTimeMs.isFinite()) {
            return null
        }
        // The window is inclusive at both ends; outside it the timer is hidden.
        if (rawVideoTimeMs < visibleStartMs || rawVideoTimeMs > visibleStartMs + visibleDurationMs) {
            return null
        }

        var elapsedMs = max(0.0, rawVideoTimeMs - visibleStartMs)
        // Caps elapsed time at the final elapsed value, so the timer stops there. With
        // visibleStart 2000, raw 5000 and final 2500, elapsed becomes 2500, and a Countdown of
        // 60000 then shows 57500.
        finalElapsedMs?.let { finalMs ->
            elapsedMs = min(elapsedMs, max(0.0, finalMs))
        }
        val displayedMs = when (val currentDirection = direction) {
            TiduanVideoBurnInTimerDirection.Elapsed -> elapsedMs
            is TiduanVideoBurnInTimerDirection.Countdown -> max(0.0, currentDirection.totalMs - elapsedMs)
        }
        // The value is rounded to whole milliseconds before formatting.
        return formatTiduanVideoBurnInMilliseconds(displayedMs.roundToLong(), displayStyle)
    }
}
