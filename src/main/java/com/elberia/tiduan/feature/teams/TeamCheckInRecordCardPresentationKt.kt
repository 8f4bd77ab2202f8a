/*
 * Builds a TeamCheckInRecordCardPresentation from a team, the viewer's id and one exercise record.
 * The author's team member entry supplies the name, avatar and class-role subtitle, and the
 * record's own user fields are used when that entry is missing or blank. A record without a score
 * result gets null score text, which also clears the personal-best flag and shortens the
 * accessibility label.
 */
@file:JvmName("TeamCheckInRecordCardPresentationKt")

package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamMemberClassRole
import com.elberia.tiduan.core.team.TeamMemberView
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.canManageCheckIns
import com.elberia.tiduan.core.team.currentMemberFor
import com.elberia.tiduan.core.team.teamDisplayName
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import com.elberia.tiduan.feature.profile.hasScoreResult
import com.elberia.tiduan.feature.profile.profileRecordScoreText

fun TeamView.checkInRecordCardPresentation(
    currentUserId: String,
    record: TiduanExerciseRecordView,
    scoreCaption: String?,
    timeText: String,
): TeamCheckInRecordCardPresentation {
    // The caller's id is trimmed so stray whitespace doesn't break the author comparisons below;
    // record.user.id is compared untrimmed.
    val viewer = currentUserId.trim()
    val teamMember = currentMemberFor(record.user.id)
    // Name fallback order is the team display name, then the record's trimmed user name if
    // non-blank, then the raw user id, so a name is always produced.
    val displayName = teamMember?.teamDisplayName
        ?: record.user.name.trim().takeIf(String::isNotEmpty)
        ?: record.user.id
    val scoreText = record.recordScoreTextOrNull()
    // For another user's record, canReport and canViewReport are mutually exclusive, chosen by
    // whether a current-user report exists. The viewer's own record instead gets the delete and
    // self-report notice flags.
    return TeamCheckInRecordCardPresentation(
        recordId = record.id,
        avatarUrl = teamMember?.user?.avatarUrl?.trim()?.takeIf(String::isNotEmpty)
            ?: record.user.avatarUrl?.trim()?.takeIf(String::isNotEmpty),
        displayName = displayName,
        memberSubtitle = teamMember?.let { member -> recordMemberSubtitle(member, teamType) },
        isCurrentUser = record.user.id == viewer,
        canDelete = record.user.id == viewer,
        canRemoveTarget = canManageCheckIns(viewer),
        canReport = record.user.id != viewer && record.currentUserReport == null,
        canShowSelfReportNotice = record.user.id == viewer,
        canViewReport = record.user.id != viewer && record.currentUserReport != null,
        currentUserReport = record.currentUserReport,
        scoreCaption = scoreCaption?.trim()?.takeIf(String::isNotEmpty),
        scoreText = scoreText,
        isPersonalBest = record.isPersonalBest && scoreText != null,
        noteText = record.note?.trim()?.takeIf(String::isNotEmpty),
        timeText = timeText,
        accessibilityLabel = if (scoreText != null) {
            "$displayName 已打卡，成绩 $scoreText"
        } else {
            "$displayName 已打卡"
        },
    )
}

// Only class teams show a role subtitle for the record's author.
private fun recordMemberSubtitle(
    member: TeamMemberView,
    teamType: TeamType,
): String? {
    if (teamType != TeamType.class_) return null
    return when (member.classRole) {
        TeamMemberClassRole.teacher -> "老师"
        TeamMemberClassRole.student -> member.studentNumber
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?.let { "学号 $it" }
        else -> null
    }
}

private fun TiduanExerciseRecordView.recordScoreTextOrNull(): String? {
    if (!hasScoreResult()) return null
    return profileRecordScoreText(
        resultValueDisplay,
        resultDisplayUnitCode,
    )
}
