/*
 * Describes one retention choice: a day count, its label, and whether it is enabled and selected.
 */
package com.elberia.tiduan.feature.profile

data class TiduanCacheRetentionOptionPresentation(
    val days: Int,
    val enabled: Boolean,
    val selected: Boolean,
    val title: String
)
