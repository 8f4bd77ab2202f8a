/*
 * Holds, as one value with read-only fields, what a team check-in task tab shows: load and error
 * state for the task and its records, score statistics with their own loading flag and error, and
 * the submit dialog's visibility, progress, draft and error.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskScoreStatisticsView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

/**
 * Every field has a default, so calling TeamCheckInTaskTabUiState() gives an unloaded state with
 * no task or records; copy() changes single fields.
 */
data class TeamCheckInTaskTabUiState(
    val contextKey: String? = null,
    val errorMessage: String? = null,
    val hasLoaded: Boolean = false,
    val isLoading: Boolean = false,
    val isStatisticsLoading: Boolean = false,
    val isSubmitDialogVisible: Boolean = false,
    val isSubmitting: Boolean = false,
    val records: List<TiduanExerciseRecordView> = emptyList(),
    val scoreStatistics: TiduanCheckInTaskScoreStatisticsView? = null,
    val scoreStatisticsErrorMessage: String? = null,
    val submitDraft: TeamTaskNoMediaSubmitDraft = TeamTaskNoMediaSubmitDraft(),
    val submitErrorMessage: String? = null,
    val task: TiduanCheckInTaskView? = null,
    val taskId: String? = null,
)
