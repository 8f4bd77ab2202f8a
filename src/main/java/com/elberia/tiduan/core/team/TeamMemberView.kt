package com.elberia.tiduan.core.team

import kotlinx.serialization.Serializable

/**
 * A team member as returned by the server, with a nested `user` object.
 */
@Serializable
data class TeamMemberView(
    @Serializable(with = TeamMemberClassRoleSerializer::class)
    val classRole: TeamMemberClassRole?,
    val createdAt: String,
    val displayName: String?,
    val id: String,
    val isAdmin: Boolean,
    @Serializable(with = TeamMemberRoleSerializer::class)
    val role: TeamMemberRole,
    val studentNumber: String?,
    val user: TeamMemberUserView
)
