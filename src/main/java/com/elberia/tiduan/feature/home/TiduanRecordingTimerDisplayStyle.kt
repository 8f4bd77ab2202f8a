/*
 * Chooses centisecond timing or minute-second display for recording timers.
 */
package com.elberia.tiduan.feature.home

internal enum class TiduanRecordingTimerDisplayStyle {
    Timing,
    MinuteSecond
}
