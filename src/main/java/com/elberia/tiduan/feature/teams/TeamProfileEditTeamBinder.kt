/*
 * Exposes the team profile edit view model's team binding as a one-argument TeamView function.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamView

internal class TeamProfileEditTeamBinder(
    private val viewModel: TeamProfileEditViewModel,
) : (TeamView) -> Unit {
    override fun invoke(team: TeamView) {
        viewModel.bindTeam(team)
    }
}
