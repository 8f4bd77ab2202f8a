/*
 * Carries one team member's profile for check-in task score statistics as a serializable value,
 * and sends both role types through their own custom serializers.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.team.TeamMemberClassRole
import com.elberia.tiduan.core.team.TeamMemberClassRoleSerializer
import com.elberia.tiduan.core.team.TeamMemberRole
import com.elberia.tiduan.core.team.TeamMemberRoleSerializer
import kotlinx.serialization.Serializable

/**
 * classRole and studentNumber are nullable, so a member with no class role or student number can
 * still be represented, while displayName and role must always have values.
 */
@Serializable
data class TiduanCheckInTaskScoreStatisticsMemberProfileView(
    @Serializable(with = TeamMemberClassRoleSerializer::class)
    val classRole: TeamMemberClassRole?,
    val displayName: String,
    @Serializable(with = TeamMemberRoleSerializer::class)
    val role: TeamMemberRole,
    val studentNumber: String?,
)
