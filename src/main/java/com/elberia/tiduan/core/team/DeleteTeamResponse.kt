/*
 * Serializable result of a team deletion, carrying that team's identifier.
 */
package com.elberia.tiduan.core.team

import kotlinx.serialization.Serializable

@Serializable
data class DeleteTeamResponse(
    val teamId: String,
)
