/*
 * Callback that passes the typed team name text to updateTeamName on the view model.
 */
package com.elberia.tiduan.feature.teams

internal class UpdateTeamNameAction(
    private val receiver: TeamCreateJoinViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.updateTeamName(value)
    }
}
