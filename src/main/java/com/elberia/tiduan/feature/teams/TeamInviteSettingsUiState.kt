/*
 * Holds the invite-settings form: the edited toggles, their last saved values, save progress, an
 * error and a just-saved team.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamView

data class TeamInviteSettingsUiState(
    val completedTeam: TeamView? = null,
    val errorMessage: String? = null,
    val initialInviteJoinEnabled: Boolean = true,
    val initialMemberCheckinManagementEnabled: Boolean = true,
    val inviteJoinEnabled: Boolean = true,
    val memberCheckinManagementEnabled: Boolean = true,
    val isSaving: Boolean = false,
    val teamId: String? = null,
) {
    /**
     * True when either toggle differs from its saved value; for example, initial true with current
     * false gives true.
     */
    val isDirty: Boolean
        get() =
            inviteJoinEnabled != initialInviteJoinEnabled ||
                memberCheckinManagementEnabled != initialMemberCheckinManagementEnabled

    /**
     * Needs a bound team and no running save; unchanged toggles do not block it.
     */
    val canSave: Boolean
        get() = !isSaving && teamId != null
}
