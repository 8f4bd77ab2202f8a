package com.elberia.tiduan.feature.profile

/**
 * Private to this file; equal only when both dateKey and title match.
 */
private data class ProfileStatsChartBucket(
    val dateKey: String,
    val title: String,
)
