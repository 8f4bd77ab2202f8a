/*
 * Serializable input holding team and member ids, plus an optional class role, display name and
 * student number.
 */
package com.elberia.tiduan.core.team

import kotlinx.serialization.Serializable

/**
 * Decoding fails without memberId or teamId; omitted optional fields become null, and classRole
 * uses its own serializer.
 */
@Serializable
data class UpdateTeamMemberInput(
    @Serializable(with = TeamMemberClassRoleSerializer::class)
    val classRole: TeamMemberClassRole? = null,
    val displayName: String? = null,
    val memberId: String,
    val studentNumber: String? = null,
    val teamId: String,
)
