package com.elberia.tiduan.feature.profile

/**
 * One usage line of the storage screen: what is stored and how much space it takes.
 */
data class TiduanCacheUsageRowPresentation(
    val title: String,
    val value: String,
)
