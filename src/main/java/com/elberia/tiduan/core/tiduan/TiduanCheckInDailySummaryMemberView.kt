/*
 * One member's entry in a daily check-in summary: the user, their team role (handled by its own
 * serializer), their check-in status and their latest record, which may be null.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.team.TeamMemberRole
import com.elberia.tiduan.core.team.TeamMemberRoleSerializer
import kotlinx.serialization.Serializable

@Serializable
data class TiduanCheckInDailySummaryMemberView(
    val latestRecord: TiduanCheckInDailySummaryRecordView?,
    @Serializable(with = TeamMemberRoleSerializer::class)
    val role: TeamMemberRole,
    val status: TiduanCheckInDailySummaryMemberStatus,
    val user: TiduanCheckInUserView,
)
