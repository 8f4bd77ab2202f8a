/*
 * Exposes the current-member edit view model's class-role binding as a plain function taking a
 * team and member.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamMemberView
import com.elberia.tiduan.core.team.TeamView

internal class TeamCurrentMemberClassRoleBinder(
    private val viewModel: TeamCurrentMemberEditViewModel,
) : (TeamView, TeamMemberView) -> Unit {
    override fun invoke(team: TeamView, member: TeamMemberView) {
        viewModel.bindClassRole(team, member)
    }
}
