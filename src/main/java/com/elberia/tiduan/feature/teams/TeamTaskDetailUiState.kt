/*
 * Holds one immutable snapshot of the team task detail screen: the task, its statistics, and the
 * submit dialog with its draft, with separate loading and error fields for each request.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskScoreStatisticsView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView

data class TeamTaskDetailUiState(
    val completion: TeamTaskDetailCompletion? = null,
    val currentUserId: String? = null,
    val isStatisticsLoading: Boolean = false,
    val isSubmitDialogVisible: Boolean = false,
    val isSubmitting: Boolean = false,
    val isTaskLoading: Boolean = false,
    val statistics: TiduanCheckInTaskScoreStatisticsView? = null,
    val statisticsErrorMessage: String? = null,
    val submitDraft: TeamTaskNoMediaSubmitDraft = TeamTaskNoMediaSubmitDraft(),
    val submitErrorMessage: String? = null,
    val task: TiduanCheckInTaskView? = null,
    val taskErrorMessage: String? = null,
    val taskId: String? = null,
) {
    /**
     * Computed on every read from task and currentUserId, so it never drifts out of step with
     * them.
     */
    val submitAvailability: TeamTaskSubmitAvailability
        get() = submitAvailability(task = task, currentUserId = currentUserId)
}
