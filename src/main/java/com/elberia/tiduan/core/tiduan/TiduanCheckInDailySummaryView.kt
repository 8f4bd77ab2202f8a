/*
 * Bundles a date string, member views and a team view; without defaults, decoding requires all
 * three fields.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanCheckInDailySummaryView(
    val date: String,
    val members: List<TiduanCheckInDailySummaryMemberView>,
    val team: TiduanCheckInTeamView,
)
