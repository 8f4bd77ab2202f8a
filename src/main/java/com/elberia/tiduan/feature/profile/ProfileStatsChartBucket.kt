package com.elberia.tiduan.feature.profile

/**
 * Internal to the module; equal only when both dateKey and title match.
 */
internal data class ProfileStatsChartBucket(
    val dateKey: String,
    val title: String,
)
