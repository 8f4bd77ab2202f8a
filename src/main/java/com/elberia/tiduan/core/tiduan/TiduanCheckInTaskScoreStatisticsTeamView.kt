/*
 * Carries a team's id, name and type as serializable data, with the type encoded by
 * TeamTypeSerializer.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamTypeSerializer
import kotlinx.serialization.Serializable

@Serializable
data class TiduanCheckInTaskScoreStatisticsTeamView(
    val id: String,
    val name: String,
    @Serializable(with = TeamTypeSerializer::class)
    val teamType: TeamType,
)
