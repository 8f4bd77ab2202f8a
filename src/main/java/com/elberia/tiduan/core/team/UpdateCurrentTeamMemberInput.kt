/*
 * Serializable input that updates the current member's class role, display name or student number
 * within one team.
 */
package com.elberia.tiduan.core.team

import kotlinx.serialization.Serializable

/**
 * Omitted optional fields decode as null, while a missing teamId fails decoding because it has no
 * default.
 */
@Serializable
data class UpdateCurrentTeamMemberInput(
    @Serializable(with = TeamMemberClassRoleSerializer::class)
    val classRole: TeamMemberClassRole? = null,
    val displayName: String? = null,
    val studentNumber: String? = null,
    val teamId: String,
)
