/*
 * Kotlinx-serializable value that carries one team ID string and nothing else.
 */
package com.elberia.tiduan.core.team

import kotlinx.serialization.Serializable

@Serializable
data class LeaveTeamResponse(
    val teamId: String
)
