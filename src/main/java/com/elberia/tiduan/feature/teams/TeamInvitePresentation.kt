/*
 * Turns a TeamView into invite text: the image's name, type label, description and file name, plus
 * the notice shown when joining by code is closed. Blank names fall back to the type label.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamMemberRole
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.currentMemberFor

fun TeamView.inviteImagePresentation(): TeamInviteImagePresentation {
    val label = inviteTypeLabel(teamType)
    return TeamInviteImagePresentation(
        displayName = inviteImageDisplayName(),
        typeLabel = label,
        inviteCode = inviteCode,
        contentDescription = "$label 邀请图片",
        fileName = inviteImageFileName(id, inviteCode),
    )
}

fun TeamView.inviteImageDisplayName(): String =
    when (teamType) {
        TeamType.class_ -> {
            val grade = normalizedInviteImageText(educationGrade?.name).orEmpty()
            // A null grade gives an empty prefix, so a class with no grade and a blank name shows
            // just the class label.
            val className = normalizedInviteImageText(name) ?: inviteTypeLabel(teamType)
            "$grade$className"
        }
        TeamType.unknown,
        TeamType.team -> normalizedInviteImageText(name) ?: inviteTypeLabel(teamType)
    }

fun TeamView.inviteClosedNoticePresentation(
    currentUserId: String,
    hasOpenInviteSettings: Boolean,
): TeamInviteClosedNoticePresentation {
    // Trimmed so that a padded id still matches the member ids and creatorUserId.
    val normalizedUserId = currentUserId.trim()
    // Either the owner role or being the creator counts; anyone else gets wording that points them
    // to the creator.
    val isOwnerOrCreator = currentMemberFor(normalizedUserId)?.role == TeamMemberRole.owner ||
        creatorUserId == normalizedUserId
    val message = when {
        isOwnerOrCreator && teamType == TeamType.class_ -> "你已关闭了通过编号加入班级。"
        isOwnerOrCreator -> "你已关闭了通过编号加入小队。"
        teamType == TeamType.class_ -> "当前班级已禁止通过编号加入，请联系创建人开通新成员邀请。"
        else -> "当前小队已禁止通过编号加入，请联系创建人开通新成员邀请。"
    }
    // The settings action needs both owner-or-creator status and the caller's flag.
    val showSettingsAction = isOwnerOrCreator && hasOpenInviteSettings
    return TeamInviteClosedNoticePresentation(
        message = message,
        showOpenSettingsAction = showSettingsAction,
    )
}

fun inviteTypeLabel(teamType: TeamType): String =
    when (teamType) {
        TeamType.class_ -> "班级"
        TeamType.unknown,
        TeamType.team -> "小队"
    }

fun inviteImageFileName(
    teamId: String,
    inviteCode: String,
): String {
    // For teamId "ab/12" and code " X 9", the name is tiduan-team-invite-ab12-X9.png.
    val safeTeamId = normalizedInviteFileNamePart(teamId) ?: "team"
    // isLetterOrDigit keeps any Unicode letter; a code with none of the kept characters becomes
    // "invite".
    val safeInviteCode = normalizedInviteFileNamePart(inviteCode) ?: "invite"
    return "tiduan-team-invite-$safeTeamId-$safeInviteCode.png"
}

private fun normalizedInviteImageText(value: String?): String? =
    value?.trim()?.takeIf { it.isNotEmpty() }

// Keeps only letters, digits, '-' and '_' so the part is safe in a file name.
private fun normalizedInviteFileNamePart(value: String): String? =
    value
        .trim()
        .filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        .takeIf { it.isNotEmpty() }
