/*
 * Function object that runs the view model's joinTeam when invoked.
 */
package com.elberia.tiduan.feature.teams

internal class JoinTeamAction(
    private val receiver: TeamCreateJoinViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.joinTeam()
    }
}
