/*
 * Hands each TeamView to the profile edit view model's loadEducationGradesIfNeeded; this class
 * adds no checks of its own.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamView

internal class TeamProfileEditGradesLoader(
    private val viewModel: TeamProfileEditViewModel,
) : (TeamView) -> Unit {
    override fun invoke(team: TeamView) {
        viewModel.loadEducationGradesIfNeeded(team)
    }
}
