/*
 * Lays out the team-info member grid. Members come first, followed by action cells chosen from the
 * viewer's management mode. When the total exceeds columns times collapsed rows, the collapsed
 * layout keeps every action and cuts members to fit. This file also formats each member's subtitle
 * and permission badge text.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamMemberClassRole
import com.elberia.tiduan.core.team.TeamMemberManagementMode
import com.elberia.tiduan.core.team.TeamMemberRole
import com.elberia.tiduan.core.team.TeamMemberView
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.displayMembers
import com.elberia.tiduan.core.team.memberManagementMode
import com.elberia.tiduan.core.team.teamDisplayName

const val TeamInfoMemberGridColumnCount = 5

const val TeamInfoMemberGridCollapsedRowCount = 2

fun TeamView.teamInfoMemberGridState(
    columnCount: Int = TeamInfoMemberGridColumnCount,
    collapsedRowCount: Int = TeamInfoMemberGridCollapsedRowCount,
    currentUserId: String? = null,
): TeamInfoMemberGridState {
    // Non-positive limits make require throw IllegalArgumentException before any work is done.
    require(columnCount > 0) { "columnCount must be positive." }
    require(collapsedRowCount > 0) { "collapsedRowCount must be positive." }

    val displayMembers = displayMembers()
    val actions = teamInfoMemberGridActions(currentUserId).map { TeamInfoMemberGridEntry.Action(it) }
    val members = displayMembers.map { TeamInfoMemberGridEntry.Member(it) }
    // Actions always follow members, so they sit at the end of both layouts.
    val expandedEntries = members + actions
    val collapsedLimit = columnCount * collapsedRowCount
    // With the defaults the limit is 5*2=10. Nine members plus Invite and OwnerManagement make 11
    // entries, which overflows, so the collapsed layout shows 8 members and 2 actions.
    val isOverflowing = expandedEntries.size > collapsedLimit
    val collapsedEntries = if (isOverflowing) {
        // With 1 column, 1 row and 2 actions, 1-2=-1 is clamped to 0. The collapsed layout then
        // has no members but still both actions.
        val visibleMemberCount = (collapsedLimit - actions.size).coerceAtLeast(0)
        displayMembers
            .take(visibleMemberCount)
            .map { TeamInfoMemberGridEntry.Member(it) } + actions
    } else {
        expandedEntries
    }
    return TeamInfoMemberGridState(
        collapsedEntries = collapsedEntries,
        expandedEntries = expandedEntries,
        isOverflowing = isOverflowing,
    )
}

private fun TeamView.teamInfoMemberGridActions(currentUserId: String?): List<TeamInfoMemberGridAction> {
    // Invite is always first. A null or blank user id returns only Invite without checking the
    // management mode.
    val actions = mutableListOf(TeamInfoMemberGridAction.Invite)
    val normalizedCurrentUserId = currentUserId
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: return actions
    // At most one management action is added, and a null mode adds none.
    when (memberManagementMode(normalizedCurrentUserId)) {
        TeamMemberManagementMode.ownerManagement -> actions.add(TeamInfoMemberGridAction.OwnerManagement)
        TeamMemberManagementMode.adminRemoval -> actions.add(TeamInfoMemberGridAction.AdminRemoval)
        null -> Unit
    }
    return actions
}

fun TeamMemberView.teamInfoGridDisplayName(): String =
    teamDisplayName

fun TeamMemberView.teamInfoGridSubtitleText(): String? =
    when (classRole) {
        TeamMemberClassRole.teacher -> "老师"
        TeamMemberClassRole.student ->
            studentNumber
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { "学号 $it" }
                ?: "学生"
        TeamMemberClassRole.unknown -> null
        null -> null
    }

fun TeamMemberView.teamInfoGridPermissionBadgeText(): String? =
    when {
        // Owner is checked first, so an owner who is also an admin shows the owner badge.
        role == TeamMemberRole.owner -> "拥有者"
        isAdmin -> "管理员"
        else -> null
    }
