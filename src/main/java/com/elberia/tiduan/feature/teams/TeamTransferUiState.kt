/*
 * Holds a transfer's outcome: the finished team, an error text, or the member being transferred.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamView

data class TeamTransferUiState(
    val completedTeam: TeamView? = null,
    val errorMessage: String? = null,
    val transferringMemberId: String? = null,
) {
    /**
     * True exactly while a member id is recorded as in flight.
     */
    val isTransferring: Boolean
        get() = transferringMemberId != null
}
