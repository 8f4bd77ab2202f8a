/*
 * Callback that passes a nullable role, null included, straight to selectClassRole, where choosing
 * teacher also clears the student number.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamMemberClassRole

internal class SelectClassRoleAction(
    private val receiver: TeamCreateJoinViewModel,
) : (TeamMemberClassRole?) -> Unit {
    override fun invoke(role: TeamMemberClassRole?) {
        receiver.selectClassRole(role)
    }
}
