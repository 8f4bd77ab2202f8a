/*
 * Builds a full team update request that carries the team's current fields unchanged and replaces
 * only the two invite settings.
 */
@file:JvmName("TeamInviteSettingsViewModelKt")

package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.UpdateTeamInput

/**
 * The grade is sent by id, or null when the team has none.
 */
fun TeamView.toInviteSettingsUpdateInput(
    inviteJoinEnabled: Boolean,
    memberCheckinManagementEnabled: Boolean,
): UpdateTeamInput =
    UpdateTeamInput(
        teamId = id,
        name = name,
        description = description,
        teamType = teamType,
        schoolName = schoolName,
        educationGradeId = educationGrade?.id,
        avatarFileId = avatarFileId,
        inviteJoinEnabled = inviteJoinEnabled,
        memberCheckinManagementEnabled = memberCheckinManagementEnabled,
    )
