package com.elberia.tiduan.feature.teams

/**
 * Leave/delete state of the team info screen; completedTeamId is set once the team is gone for
 * this user and stays set until consumed.
 */
data class TeamInfoUiState(
    val isMutating: Boolean = false,
    val errorMessage: String? = null,
    val completedTeamId: String? = null,
)
