/*
 * Turns team data into the text and avatar models shown on team list cards and invite-code preview
 * results. A TeamView feeds the card builder and a preview response feeds the preview builder, and
 * each builds info items, an invite-code item and an avatar grid through matching helpers. Both
 * paths follow the same rules: school and grade appear only for class teams, at most four avatars
 * are shown, and a placeholder glyph stands in for an empty grid. Preview members are sorted here
 * by a local comparator, while card members arrive already ordered from displayMembers.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamMemberClassRole
import com.elberia.tiduan.core.team.TeamMemberRole
import com.elberia.tiduan.core.team.TeamMemberView
import com.elberia.tiduan.core.team.TeamPreviewByInviteCodeResponse
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.displayMembers
import com.elberia.tiduan.core.team.memberCount
import com.elberia.tiduan.core.team.teamDisplayName

/**
 * Caps how many member avatars each grid takes; any further members are counted only in the
 * labels.
 */
internal const val TeamListAvatarGridMaxMembers = 4

internal const val TeamListAvatarGridColumnCount = 2

/**
 * A description that is blank after trimming becomes null. The badge appears only for a positive
 * count, so 0 gives null and 3 gives "3 待打卡".
 */
internal fun TeamView.teamListCardPresentation(
    pendingCheckInCount: Int,
): TeamListCardPresentation =
    TeamListCardPresentation(
        title = name,
        description = description.trim().ifEmpty { null },
        pendingCheckInBadgeText = pendingCheckInCount
            .takeIf { it > 0 }
            ?.let { "$it 待打卡" },
        infoItems = teamListInfoItems(),
        inviteCodeItem = TeamListCardInfoItem(
            kind = TeamListCardInfoKind.InviteCode,
            text = inviteCode,
        ),
        avatarGrid = teamListAvatarGridPresentation(),
    )

/**
 * The invite code comes from the caller rather than the response, so the card shows the code that
 * was looked up.
 */
internal fun TeamPreviewByInviteCodeResponse.teamPreviewResultPresentation(
    inviteCode: String,
): TeamPreviewResultPresentation =
    TeamPreviewResultPresentation(
        title = name,
        typeText = teamType.displayName(),
        infoItems = teamPreviewInfoItems(),
        inviteCodeItem = TeamListCardInfoItem(
            kind = TeamListCardInfoKind.InviteCode,
            text = inviteCode,
        ),
        avatarGrid = teamPreviewAvatarGridPresentation(),
    )

/**
 * Items come in a fixed order: school, then grade, then member count. Only the member count is
 * always present.
 */
internal fun TeamView.teamListInfoItems(): List<TeamListCardInfoItem> {
    val items = mutableListOf<TeamListCardInfoItem>()
    if (teamType == TeamType.class_) {
        schoolName?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { items += TeamListCardInfoItem(TeamListCardInfoKind.School, it) }
        // A grade whose name trims to empty is dropped, just as a blank school is.
        educationGrade?.name
            ?.trim()
            ?.ifEmpty { null }
            ?.let { items += TeamListCardInfoItem(TeamListCardInfoKind.Grade, it) }
    }
    items += TeamListCardInfoItem(
        kind = TeamListCardInfoKind.MemberCount,
        text = "$memberCount 人",
    )
    return items
}

/**
 * Counts the entries in members rather than reading a separate total, so the figure matches the
 * preview list.
 */
private fun TeamPreviewByInviteCodeResponse.teamPreviewInfoItems(): List<TeamListCardInfoItem> {
    val items = mutableListOf<TeamListCardInfoItem>()
    if (teamType == TeamType.class_) {
        schoolName?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { items += TeamListCardInfoItem(TeamListCardInfoKind.School, it) }
        educationGrade?.name
            ?.trim()
            ?.ifEmpty { null }
            ?.let { items += TeamListCardInfoItem(TeamListCardInfoKind.Grade, it) }
    }
    items += TeamListCardInfoItem(
        kind = TeamListCardInfoKind.MemberCount,
        text = "${members.size} 人",
    )
    return items
}

internal fun TeamView.teamListAvatarGridPresentation(): TeamListAvatarGridPresentation {
    val avatars = displayMembers()
        .take(TeamListAvatarGridMaxMembers)
        .map { member ->
            TeamListAvatarCell(
                memberId = member.id,
                glyph = member.teamListAvatarGlyph(),
                avatarFileId = member.user.avatarFileId,
                avatarUrl = member.user.avatarUrl,
            )
        }
    // The label uses memberCount, not the cell count. With 7 members the grid shows 4 cells but
    // reads "7 名成员".
    return TeamListAvatarGridPresentation(
        cells = avatars,
        placeholderGlyph = avatars
            .takeIf { it.isEmpty() }
            ?.let { teamListPlaceholderGlyph() },
        accessibilityLabel = if (memberCount > 0) {
            "$memberCount 名成员"
        } else {
            "成员头像"
        },
    )
}

private fun TeamPreviewByInviteCodeResponse.teamPreviewAvatarGridPresentation(): TeamListAvatarGridPresentation {
    val avatars = previewDisplayMembers()
        .take(TeamListAvatarGridMaxMembers)
        .map { member ->
            TeamListAvatarCell(
                memberId = member.id,
                glyph = member.teamListAvatarGlyph(),
                avatarFileId = member.user.avatarFileId,
                avatarUrl = member.user.avatarUrl,
            )
        }
    return TeamListAvatarGridPresentation(
        cells = avatars,
        placeholderGlyph = avatars
            .takeIf { it.isEmpty() }
            ?.let { teamPreviewPlaceholderGlyph() },
        accessibilityLabel = if (members.isNotEmpty()) {
            "${members.size} 名成员"
        } else {
            "成员头像"
        },
    )
}

/**
 * sortedWith returns a new sorted list and leaves members in its original order.
 */
private fun TeamPreviewByInviteCodeResponse.previewDisplayMembers(): List<TeamMemberView> =
    members.sortedWith { left, right -> comparePreviewMembers(left, right) }

// Owner first, then admins, then (for classes) by class role, then by join time and id.
private fun TeamPreviewByInviteCodeResponse.comparePreviewMembers(
    left: TeamMemberView,
    right: TeamMemberView,
): Int {
    if (left.isPreviewOwner() != right.isPreviewOwner()) {
        return if (left.isPreviewOwner()) -1 else 1
    }
    if (left.isAdmin != right.isAdmin) {
        return if (left.isAdmin) -1 else 1
    }
    // Teacher and student ranks count only in class teams. In other teams, non-admin members are
    // ordered by join time alone.
    if (teamType == TeamType.class_) {
        val leftClassRank = left.previewClassMemberSortRank()
        val rightClassRank = right.previewClassMemberSortRank()
        if (leftClassRank != rightClassRank) {
            return leftClassRank.compareTo(rightClassRank)
        }
    }
    val joinedRank = left.createdAt.compareTo(right.createdAt)
    if (joinedRank != 0) {
        return joinedRank
    }
    // The id breaks ties in join time, so equal timestamps still sort the same way every time.
    return left.id.compareTo(right.id)
}

private fun TeamMemberView.isPreviewOwner(): Boolean =
    role == TeamMemberRole.owner

/**
 * Unknown and null share rank 3, so they tie and are ordered by join time and id.
 */
private fun TeamMemberView.previewClassMemberSortRank(): Int =
    when (classRole) {
        TeamMemberClassRole.teacher -> 1
        TeamMemberClassRole.student -> 2
        TeamMemberClassRole.unknown -> 3
        null -> 3
    }

/**
 * Falls back from display name to email to "队". The first character is upper-cased, so "alice"
 * gives "A".
 */
internal fun TeamMemberView.teamListAvatarGlyph(): String =
    (
        teamDisplayName.trim().ifEmpty { null }
            ?: user.email.trim().ifEmpty { "队" }
        ).take(1).uppercase()

/**
 * A blank team name falls back to "队", the same default used for member glyphs.
 */
private fun TeamView.teamListPlaceholderGlyph(): String =
    (name.trim().ifEmpty { null } ?: "队").take(1).uppercase()

private fun TeamPreviewByInviteCodeResponse.teamPreviewPlaceholderGlyph(): String =
    (name.trim().ifEmpty { null } ?: "队").take(1).uppercase()

/**
 * Only class teams get "班级"; every other team type shows "小队".
 */
private fun TeamType.displayName(): String =
    if (this == TeamType.class_) "班级" else "小队"
