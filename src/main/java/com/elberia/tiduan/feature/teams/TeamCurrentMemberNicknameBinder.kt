/*
 * Exposes the current-member edit view model's nickname binding as a function of a team and
 * member, forwarding both unchanged.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamMemberView
import com.elberia.tiduan.core.team.TeamView

internal class TeamCurrentMemberNicknameBinder(
    private val viewModel: TeamCurrentMemberEditViewModel,
) : (TeamView, TeamMemberView) -> Unit {
    override fun invoke(team: TeamView, member: TeamMemberView) {
        viewModel.bindNickname(team, member)
    }
}
