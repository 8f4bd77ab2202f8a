/*
 * Serializable request payload naming a team, a member and the admin flag to set.
 */
package com.elberia.tiduan.core.team

import kotlinx.serialization.Serializable

@Serializable
data class SetTeamMemberAdminInput(
    val isAdmin: Boolean,
    val memberId: String,
    val teamId: String,
)
