/*
 * Kotlinx-serializable pair of string IDs that names a member and a team.
 */
package com.elberia.tiduan.core.team

import kotlinx.serialization.Serializable

@Serializable
data class RemoveTeamMemberInput(
    val memberId: String,
    val teamId: String
)
