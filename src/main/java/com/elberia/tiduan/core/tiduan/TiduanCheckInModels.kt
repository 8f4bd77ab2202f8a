/*
 * Drops check-in entries whose decoded enums came back unknown, and counts active tasks the
 * current user has yet to complete. List responses keep only the items that pass their
 * hasKnownResponseEnumValues check, while the score statistics view clears or prunes its own
 * lists.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.auth.UserGender
import com.elberia.tiduan.core.team.TeamMemberClassRole
import com.elberia.tiduan.core.team.TeamMemberRole
import com.elberia.tiduan.core.team.TeamType

val TiduanCurrentCheckInTaskView.hasKnownResponseEnumValues: Boolean
    get() = source != TiduanCheckInTaskSource.unknown && status != TiduanCheckInTaskStatus.unknown

fun TiduanCurrentCheckInTaskListResponse.withoutUnknownResponseEnumValues(): TiduanCurrentCheckInTaskListResponse =
    copy(tasks = tasks.filter { it.hasKnownResponseEnumValues })

/**
 * Unlike the current-task check, this one also requires participantMode to be known.
 */
val TiduanCheckInTaskView.hasKnownResponseEnumValues: Boolean
    get() = participantMode != TiduanCheckInParticipantMode.unknown &&
        source != TiduanCheckInTaskSource.unknown &&
        status != TiduanCheckInTaskStatus.unknown

fun TiduanCheckInTaskListResponse.withoutUnknownResponseEnumValues(): TiduanCheckInTaskListResponse =
    copy(tasks = tasks.filter { it.hasKnownResponseEnumValues })

/**
 * A plan is kept only when participant mode, period and status are all known.
 */
val TiduanCheckInPlanView.hasKnownResponseEnumValues: Boolean
    get() = participantMode != TiduanCheckInParticipantMode.unknown &&
        period != TiduanCheckInPlanPeriod.unknown &&
        status != TiduanCheckInPlanStatus.unknown

fun TiduanCheckInPlanListResponse.withoutUnknownResponseEnumValues(): TiduanCheckInPlanListResponse =
    copy(plans = plans.filter { it.hasKnownResponseEnumValues })

fun TiduanCheckInTaskScoreStatisticsView.withoutUnknownResponseEnumValues(): TiduanCheckInTaskScoreStatisticsView {
    // An unknown task status or team type empties both lists but keeps the task and team
    // themselves. Otherwise, each list is filtered item by item.
    if (task.status == TiduanCheckInTaskStatus.unknown || team.teamType == TeamType.unknown) {
        return copy(averageLines = emptyList(), members = emptyList())
    }
    return copy(
        averageLines = averageLines.filterNot { it.scope == TiduanCheckInScoreAverageScope.unknown },
        members = members.filterNot {
            // A member row is dropped if any one of gender, role or class role is unknown.
            it.user.gender == UserGender.unknown ||
                it.member.role == TeamMemberRole.unknown ||
                it.member.classRole == TeamMemberClassRole.unknown
        },
    )
}

/**
 * This needs an active status and a participant whose completedAt is null, so a null participant
 * always gives false.
 */
fun TiduanCurrentCheckInTaskView.isPendingForCurrentUser(): Boolean =
    status == TiduanCheckInTaskStatus.active &&
        currentUserParticipant != null &&
        currentUserParticipant.completedAt == null

val TiduanCurrentCheckInTaskListResponse.pendingForCurrentUserCount: Int
    get() = tasks.count { it.isPendingForCurrentUser() }
