/*
 * Turns a raw video time into a jump-rope count label, shown only inside the visible window.
 */
package com.elberia.tiduan.feature.home

data class TiduanVideoBurnInJumpRopeCount(
    val events: List<TiduanVideoBurnInJumpRopeCountEvent>,
    val visibleDurationMs: Double,
    val visibleStartMs: Double
) {
    fun displayText(rawVideoTimeMs: Double): String? {
        // Null for times that are not finite or fall outside the window. Both ends of the window
        // count as inside.
        if (!rawVideoTimeMs.isFinite() || rawVideoTimeMs < visibleStartMs || rawVideoTimeMs > visibleStartMs + visibleDurationMs) {
            return null
        }
        // For example, start 1000 and time 2500 give an elapsed time of 1500. lastOrNull takes the
        // last match in list order, so events need ascending elapsedMs.
        val elapsedMs = (rawVideoTimeMs - visibleStartMs).coerceAtLeast(0.0)
        // Latest event reached so far, with a small tolerance for floating-point error
        val count = events.lastOrNull { it.elapsedMs <= elapsedMs + 0.000001 }?.count ?: 0
        return "${count.coerceAtLeast(0)} 个"
    }
}
