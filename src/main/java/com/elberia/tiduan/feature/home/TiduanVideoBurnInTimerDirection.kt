/*
 * Selects whether the timer shows elapsed time or time left from a countdown total.
 */
package com.elberia.tiduan.feature.home

internal sealed interface TiduanVideoBurnInTimerDirection {
    data object Elapsed : TiduanVideoBurnInTimerDirection
    data class Countdown(val totalMs: Double) : TiduanVideoBurnInTimerDirection
}
