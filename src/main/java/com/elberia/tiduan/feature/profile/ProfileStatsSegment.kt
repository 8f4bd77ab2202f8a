/*
 * Two statistics screen segments, Statistics and Records, in that order.
 */
package com.elberia.tiduan.feature.profile

enum class ProfileStatsSegment {
    Statistics,
    Records,
}
