/*
 * Serializable data for creating a team. Name, team type and both switches must be given; the rest
 * default to null or an empty description.
 */
package com.elberia.tiduan.core.team

import kotlinx.serialization.Serializable

@Serializable
data class CreateTeamInput(
    val avatarFileId: String? = null,
    val description: String = "",
    val educationGradeId: String? = null,
    val inviteJoinEnabled: Boolean,
    val memberCheckinManagementEnabled: Boolean,
    val name: String,
    val schoolName: String? = null,
    @Serializable(with = TeamTypeSerializer::class)
    val teamType: TeamType,
)
