/*
 * Lists the two formats handed to the millisecond formatter for timer text.
 */
package com.elberia.tiduan.feature.home

internal enum class TiduanVideoBurnInTimerDisplayStyle {
    Timing,
    MinuteSecond,
}
