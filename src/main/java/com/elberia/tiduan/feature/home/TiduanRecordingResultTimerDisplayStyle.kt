/*
 * The two formats the result screen's timer can use.
 */
package com.elberia.tiduan.feature.home

internal enum class TiduanRecordingResultTimerDisplayStyle {
    Timing,
    MinuteSecond
}
