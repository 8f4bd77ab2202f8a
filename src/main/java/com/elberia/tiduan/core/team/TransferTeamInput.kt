/*
 * Request body for transferTeam, naming the team and the member.
 */
package com.elberia.tiduan.core.team

import kotlinx.serialization.Serializable

@Serializable
data class TransferTeamInput(
    val memberId: String,
    val teamId: String,
)
