/*
 * Value holder for a load-more control: its title and whether it is enabled.
 */
package com.elberia.tiduan.feature.profile

data class ProfileStatsLoadMorePresentation(
    val enabled: Boolean,
    val title: String,
)
