/*
 * Despite the generic name, forwards the team and member to the member-management view model's
 * managed class-role binding.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamMemberView
import com.elberia.tiduan.core.team.TeamView

internal class TeamMemberRoleBinder(
    private val viewModel: TeamMemberManagementViewModel,
) : (TeamView, TeamMemberView) -> Unit {
    override fun invoke(team: TeamView, member: TeamMemberView) {
        viewModel.bindManagedClassRole(team, member)
    }
}
