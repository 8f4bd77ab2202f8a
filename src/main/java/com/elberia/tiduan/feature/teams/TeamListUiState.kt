/*
 * Holds the team list screen's state as one immutable value.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamView

data class TeamListUiState(
    val errorMessage: String? = null,
    val isLoading: Boolean = false,
    val isTeamListLoaded: Boolean = false,
    val isStoredLandingPageLoaded: Boolean = false,
    val pendingCheckInCountsByTeamId: Map<String, Int> = emptyMap(),
    val storedLandingPageToken: String = "home",
    val teams: List<TeamView> = emptyList()
) {
    /**
     * True only when no load is running, there is no error and the team list is empty, so a load
     * in progress or an error is not shown as an empty list.
     */
    val isEmpty: Boolean
        get() = !isLoading && teams.isEmpty() && errorMessage == null
}
