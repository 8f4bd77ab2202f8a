/*
 * Same shape as TeamCurrentMemberClassRoleSelector, but forwards the chosen role to the
 * member-management view model instead.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamMemberClassRole

internal class TeamMemberClassRoleSelector(
    private val viewModel: TeamMemberManagementViewModel,
) : (TeamMemberClassRole) -> Unit {
    override fun invoke(role: TeamMemberClassRole) {
        viewModel.selectClassRole(role)
    }
}
