/*
 * Serializable request to join a team by invite code, where only inviteCode is required and the
 * other fields may be omitted.
 */
package com.elberia.tiduan.core.team

import kotlinx.serialization.Serializable

@Serializable
data class JoinTeamByInviteCodeInput(
    @Serializable(with = TeamMemberClassRoleSerializer::class)
    val classRole: TeamMemberClassRole? = null,
    val displayName: String? = null,
    val inviteCode: String,
    val studentNumber: String? = null,
)
