/*
 * Exposes the invite-settings view model's team binding as a one-argument function on a TeamView.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamView

internal class TeamInviteSettingsTeamBinder(
    private val viewModel: TeamInviteSettingsViewModel,
) : (TeamView) -> Unit {
    override fun invoke(team: TeamView) {
        viewModel.bindTeam(team)
    }
}
