/*
 * Immutable state for joining a team by invite code: the entered fields, the fetched preview,
 * progress flags, an error message and the created or joined team id.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamMemberClassRole
import com.elberia.tiduan.core.team.TeamPreviewByInviteCodeResponse

data class TeamJoinUiState(
    val inviteCode: String = "",
    val preview: TeamPreviewByInviteCodeResponse? = null,
    val displayName: String = "",
    val classRole: TeamMemberClassRole? = null,
    val studentNumber: String = "",
    val isPreviewing: Boolean = false,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val createdOrJoinedTeamId: String? = null,
) {
    val trimmedDisplayName: String
        get() = displayName.trim()

    /**
     * Counts code points, not UTF-16 chars, so two emoji stored as surrogate pairs give length 4
     * but count 2.
     */
    val trimmedDisplayNameCodePointCount: Int
        get() = trimmedDisplayName.codePointCount(0, trimmedDisplayName.length)
}
