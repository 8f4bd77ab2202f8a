/*
 * Immutable snapshot of loading a team's task list, holding a loading flag, an optional error and
 * the loaded tasks.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView

data class TeamTaskPreviewUiState(
        val teamId: String? = null,
        val errorMessage: String? = null,
        val isLoading: Boolean = false,
        val tasks: List<TiduanCheckInTaskView> = emptyList(),
) {
    /**
     * True only when loading has finished without error and no tasks came back.
     */
    val isEmpty: Boolean
        get() = !isLoading && errorMessage == null && tasks.isEmpty()
}
