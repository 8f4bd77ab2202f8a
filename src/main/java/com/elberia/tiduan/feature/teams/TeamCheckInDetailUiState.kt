/*
 * Holds everything one team's check-in day screen shows, with the visible free tab and task tab
 * plus per-key caches of both.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCurrentCheckInTaskView

/**
 * An empty currentUserId and null teamId mean nothing is bound yet. A null selectedTaskId means
 * the free tab is shown. selectedDate is computed as today's Shanghai date when an instance is
 * built.
 */
data class TeamCheckInDetailUiState(
    val currentUserId: String = "",
    val teamId: String? = null,
    val selectedDate: String = currentTeamCheckInDetailShanghaiDateString(),
    val selectedTaskId: String? = null,
    val currentTasks: List<TiduanCurrentCheckInTaskView> = emptyList(),
    val errorMessage: String? = null,
    val freeTab: TeamCheckInFreeTabUiState = TeamCheckInFreeTabUiState(),
    val freeTabCache: Map<String, TeamCheckInFreeTabUiState> = emptyMap(),
    val hasLoaded: Boolean = false,
    val isLoading: Boolean = false,
    val recordDetail: TeamCheckInRecordDetailUiState? = null,
    val resolvedCovers: TeamResolvedCoverState = TeamResolvedCoverState(),
    val taskTab: TeamCheckInTaskTabUiState = TeamCheckInTaskTabUiState(),
    val taskTabCache: Map<String, TeamCheckInTaskTabUiState> = emptyMap(),
)
