/*
 * Exposes the current-member edit view model's role selection as a one-argument function,
 * forwarding each role unchanged.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamMemberClassRole

internal class TeamCurrentMemberClassRoleSelector(
    private val viewModel: TeamCurrentMemberEditViewModel,
) : (TeamMemberClassRole) -> Unit {
    override fun invoke(role: TeamMemberClassRole) {
        viewModel.selectClassRole(role)
    }
}
