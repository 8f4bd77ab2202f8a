/*
 * Holds the whole screen state: the current tab plus separate create and join form states,
 * defaulting to create.
 */
package com.elberia.tiduan.feature.teams

data class TeamCreateJoinUiState(
    val selectedMode: TeamCreateJoinMode = TeamCreateJoinMode.create,
    val createState: TeamCreateUiState = TeamCreateUiState(),
    val joinState: TeamJoinUiState = TeamJoinUiState(),
)
