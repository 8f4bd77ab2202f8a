/*
 * Builds view models for the free check-in screen. One decides, from the day offset between a
 * selected date and today, whether the prompt and card editing are available and which empty-state
 * text to show. The other turns a team's display members into a summary with a count, a team-type
 * label and avatar cells that carry trimmed avatar references and a one-letter fallback glyph.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamMemberView
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.displayMembers
import com.elberia.tiduan.core.team.memberCount
import com.elberia.tiduan.core.team.teamDisplayName

const val TeamFreeCheckInMemberAvatarGridColumnCount = 2

fun teamFreeCheckInListPresentation(
    dateString: String,
    recordCount: Int,
    hasLoadedRecords: Boolean,
    today: String = currentTeamCheckInDetailShanghaiDateString(),
): TeamFreeCheckInListPresentation {
    // Only the sign of the offset is used: zero enables the prompt and editing, and positive and
    // negative values pick different empty texts.
    val dayOffset = teamDetailDateDayOffset(dateString, today)
    val canReadTodayPrompt = dayOffset == 0
    // Text appears only after loading finishes with no records. While loading, or on the
    // zero-offset day, it stays null.
    val emptyStateText = if (hasLoadedRecords && recordCount <= 0) {
        when {
            dayOffset > 0 -> "和小伙伴分享每天精彩瞬间"
            dayOffset < 0 -> "该日没有成员分享"
            else -> null
        }
    } else {
        null
    }
    return TeamFreeCheckInListPresentation(
        showsMemberSummaryCard = canReadTodayPrompt,
        showsInviteMembersCard = canReadTodayPrompt,
        emptyCardMessage = emptyStateText,
    )
}

fun TeamView.freeCheckInMemberSummaryPresentation(): TeamFreeCheckInMemberSummaryPresentation? {
    val displayMembers = displayMembers()
    // A null result lets callers omit the summary instead of drawing an empty grid.
    if (displayMembers.isEmpty()) {
        return null
    }
    return TeamFreeCheckInMemberSummaryPresentation(
        memberCount = memberCount,
        teamTypeName = teamType.freeCheckInDisplayName(),
        avatarGrid = TeamFreeCheckInMemberAvatarGridPresentation(
            displayMembers.map { member ->
                TeamFreeCheckInMemberAvatarCell(
                    memberId = member.id,
                    avatarFileId = member.user.avatarFileId?.trim()?.takeIf { it.isNotEmpty() },
                    avatarUrl = member.user.avatarUrl?.trim()?.takeIf { it.isNotEmpty() },
                    displayName = member.teamDisplayName,
                    email = member.user.email,
                    glyph = member.freeCheckInAvatarGlyph(),
                )
            },
        ),
    )
}

private fun TeamType.freeCheckInDisplayName(): String =
    when (this) {
        TeamType.class_ -> "班级"
        TeamType.team,
        TeamType.unknown -> "小队"
    }

private fun TeamMemberView.freeCheckInAvatarGlyph(): String {
    // The glyph falls back from the trimmed display name to the trimmed email and then to a fixed
    // default. For example, the name " alice " gives "A", and a blank name with email "bob@x"
    // gives "B".
    val source = teamDisplayName
        .trim()
        .takeIf { it.isNotEmpty() }
        ?: user.email
            .trim()
            .takeIf { it.isNotEmpty() }
        ?: "队"
    return source.take(1).uppercase()
}
