/*
 * Holds the values for updating a team as a serializable data class, with a custom serializer for
 * the team type.
 */
package com.elberia.tiduan.core.team

import kotlinx.serialization.Serializable

/**
 * Properties without defaults must be present when decoding.
 */
@Serializable
data class UpdateTeamInput(
    val avatarFileId: String? = null,
    val description: String = "",
    val educationGradeId: String? = null,
    val inviteJoinEnabled: Boolean,
    val memberCheckinManagementEnabled: Boolean,
    val name: String,
    val schoolName: String? = null,
    val teamId: String,
    @Serializable(with = TeamTypeSerializer::class)
    val teamType: TeamType,
)
