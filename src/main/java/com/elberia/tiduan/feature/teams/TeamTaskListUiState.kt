/*
 * Keeps the team task list screen state, with flags derived from the stored fields.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskStatus
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView

data class TeamTaskListUiState(
    val teamId: String? = null,
    val selectedStatus: TiduanCheckInTaskStatus = TiduanCheckInTaskStatus.active,
    val errorMessage: String? = null,
    val deleteErrorMessage: String? = null,
    val deletingTaskId: String? = null,
    val isLoading: Boolean = false,
    val page: Int = 0,
    val tasks: List<TiduanCheckInTaskView> = emptyList(),
    val total: Int = 0,
    val totalPages: Int = 0,
) {
    /**
     * With totalPages 3, page 2 allows more and page 3 does not; zero pages never does.
     */
    val canLoadMore: Boolean
        get() = totalPages > 0 && page < totalPages
    /**
     * Stays false while loading or after an error, so the empty state shows only for a finished
     * empty list.
     */
    val isEmpty: Boolean get() = !isLoading && errorMessage == null && tasks.isEmpty()
    val isDeleting: Boolean get() = deletingTaskId != null
}
