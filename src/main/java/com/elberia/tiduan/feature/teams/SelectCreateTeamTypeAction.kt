/*
 * Callback that forwards the chosen team type to selectCreateTeamType, which keeps all other form
 * fields.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamType

internal class SelectCreateTeamTypeAction(
    private val receiver: TeamCreateJoinViewModel,
) : (TeamType) -> Unit {
    override fun invoke(value: TeamType) {
        receiver.selectCreateTeamType(value)
    }
}
