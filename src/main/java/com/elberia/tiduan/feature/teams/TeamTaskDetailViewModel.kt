/*
 * Drives a team task detail screen: it loads a check-in task and its score statistics from the
 * repository, then validates and submits a no-media record. Every change goes through
 * mutableUiState, an immutable snapshot exposed as uiState. load must run first, because refresh,
 * refreshStatistics and submitNoMedia read the stored taskId or task and do nothing without it.
 * The task and the statistics load in separate jobs, and each job cancels the one before it. A
 * successful submit fetches the task again, posts a one-shot completion for consumeCompletion to
 * clear, and reloads the statistics.
 */
package com.elberia.tiduan.feature.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository
import com.elberia.tiduan.feature.profile.profileRecordEditParseMatchScoreInput
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TeamTaskDetailViewModel @Inject constructor(
    private val checkInRepository: TiduanCheckInRepository
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(TeamTaskDetailUiState())
    val uiState: StateFlow<TeamTaskDetailUiState> = mutableUiState.asStateFlow()

    /**
     * These are held so a new load can cancel the previous one; only loadStatistics and loadTask
     * reassign them.
     */
    private var statisticsLoadJob: Job? = null
    private var taskLoadJob: Job? = null

    fun load(
        taskId: String,
        currentUserId: String,
        force: Boolean = false
    ) {
        val normalizedTaskId = taskId.trim()
        // An id that is blank after trimming, such as "  ", starts no request: the task data is
        // cleared and an error is shown.
        if (normalizedTaskId.isEmpty()) {
            mutableUiState.update {
                it.copy(
                    taskId = null,
                    currentUserId = currentUserId.trim(),
                    task = null,
                    statistics = null,
                    isStatisticsLoading = false,
                    isTaskLoading = false,
                    taskErrorMessage = BlankTaskIdMessage,
                    statisticsErrorMessage = null
                )
            }
            return
        }

        val normalizedCurrentUserId = currentUserId.trim()
        val current = mutableUiState.value
        // A second load("t1", "u1") is ignored while that task is shown or still loading; force
        // bypasses this check.
        val canReuseCurrent = !force &&
            current.taskId == normalizedTaskId &&
            current.currentUserId == normalizedCurrentUserId &&
            (current.task != null || current.isTaskLoading)

        if (canReuseCurrent) return

        // Data already fetched for this same task is kept, so the screen can show it during the
        // reload; takeIf yields null for data from another task.
        val reusableTask = current.task.takeIf { it?.id == normalizedTaskId }
        val reusableStatistics = current.statistics.takeIf { it?.task?.id == normalizedTaskId }

        // Starting a load also closes the submit dialog and clears earlier errors.
        mutableUiState.update {
            it.copy(
                taskId = normalizedTaskId,
                currentUserId = normalizedCurrentUserId,
                task = reusableTask,
                statistics = reusableStatistics,
                isStatisticsLoading = true,
                isTaskLoading = true,
                taskErrorMessage = null,
                statisticsErrorMessage = null,
                submitErrorMessage = null,
                isSubmitDialogVisible = false
            )
        }
        // The two requests run independently, and either may finish first.
        loadTask(normalizedTaskId)
        loadStatistics(normalizedTaskId)
    }

    fun refresh(force: Boolean = true) {
        val state = mutableUiState.value
        val taskId = state.taskId ?: return
        // This reuses the stored ids, and force defaults to true so the reuse check in load is
        // skipped.
        load(taskId, state.currentUserId.orEmpty(), force = force)
    }

    fun refreshStatistics() {
        val taskId = mutableUiState.value.taskId ?: return
        // Only the statistics are reloaded; the task and its loading flag stay untouched.
        mutableUiState.update {
            it.copy(
                isStatisticsLoading = true,
                statisticsErrorMessage = null
            )
        }
        loadStatistics(taskId)
    }

    fun showSubmitDialog() {
        val state = mutableUiState.value
        // The dialog opens only when submitting is allowed and no submission is in flight.
        if (!state.submitAvailability.canSubmit || state.isSubmitting) return
        mutableUiState.update {
            it.copy(
                isSubmitDialogVisible = true,
                submitErrorMessage = null
            )
        }
    }

    fun dismissSubmitDialog() {
        // The dialog cannot be dismissed while a submission is running.
        if (mutableUiState.value.isSubmitting) return
        mutableUiState.update {
            it.copy(
                isSubmitDialogVisible = false,
                submitErrorMessage = null
            )
        }
    }

    /**
     * Each draft edit clears any earlier validation error, so a stale message does not stay under
     * corrected input.
     */
    fun updateSubmitResultValue(value: String) {
        mutableUiState.update {
            it.copy(
                submitDraft = it.submitDraft.copy(resultValue = value),
                submitErrorMessage = null
            )
        }
    }

    fun updateSubmitNote(value: String) {
        mutableUiState.update {
            it.copy(
                submitDraft = it.submitDraft.copy(note = value),
                submitErrorMessage = null
            )
        }
    }

    fun updateSubmitMatchScoreFor(value: String) {
        mutableUiState.update {
            it.copy(
                submitDraft = it.submitDraft.copy(matchScoreForText = value),
                submitErrorMessage = null
            )
        }
    }

    fun updateSubmitMatchScoreAgainst(value: String) {
        mutableUiState.update {
            it.copy(
                submitDraft = it.submitDraft.copy(matchScoreAgainstText = value),
                submitErrorMessage = null
            )
        }
    }

    fun submitNoMedia() {
        val state = mutableUiState.value
        val task = state.task ?: return
        if (!state.submitAvailability.canSubmit || state.isSubmitting) return
        // Blank input means no value (null); other input must parse as a Double, so " 12.5 " gives
        // 12.5 while "12,5" gives null.
        val resultValueText = state.submitDraft.resultValue.trim()
        val resultValue = if (resultValueText.isBlank()) {
            null
        } else {
            resultValueText.toDoubleOrNull()
        }
        // The checks run in order and stop at the first failure: a required value left blank, then
        // text that does not parse, then a negative value the project forbids, such as "-3" when
        // allowNegativeResultValue is false.
        if (teamTaskRequiresResultValue(task) && resultValueText.isBlank()) {
            mutableUiState.update {
                it.copy(submitErrorMessage = RequiredResultValueMessage)
            }
            return
        }
        if (resultValueText.isNotBlank() && resultValue == null) {
            mutableUiState.update {
                it.copy(submitErrorMessage = InvalidResultValueMessage)
            }
            return
        }
        if (resultValue != null && resultValue < 0 && !task.project.allowNegativeResultValue) {
            mutableUiState.update {
                it.copy(submitErrorMessage = "当前项目不允许负分值。")
            }
            return
        }
        // A non-null input means the task expects a match score; if that input does not parse into
        // a score, submission stops.
        val winDrawLossInput = task.winDrawLossMatchScoreInput(state.submitDraft)
        val matchScore = winDrawLossInput?.let(::profileRecordEditParseMatchScoreInput)
        if (winDrawLossInput != null && matchScore == null) {
            mutableUiState.update {
                it.copy(submitErrorMessage = "请选择完整比分。")
            }
            return
        }

        // isSubmitting is set before the launch, so repeated taps are rejected by the guard above.
        mutableUiState.update {
            it.copy(
                isSubmitting = true,
                submitErrorMessage = null
            )
        }

        viewModelScope.launch {
            runCatching {
                checkInRepository.submitNoMediaTaskRecord(
                    task,
                    matchScore?.scoreAgainst,
                    matchScore?.scoreFor,
                    state.submitDraft.note,
                    resultValue
                )
                // The task is fetched again after the submit so the screen shows the updated
                // server state; a failure in either call goes to onFailure.
                checkInRepository.task(task.id)
            }.onSuccess { updatedTask ->
                mutableUiState.update {
                    // The draft is reset and completion is set; completion is a one-shot value
                    // that the screen reads and then clears through consumeCompletion.
                    it.copy(
                        task = updatedTask,
                        taskErrorMessage = null,
                        isSubmitDialogVisible = false,
                        isSubmitting = false,
                        submitErrorMessage = null,
                        submitDraft = TeamTaskNoMediaSubmitDraft(),
                        completion = TeamTaskDetailCompletion(updatedTask)
                    )
                }
                // The statistics are reloaded once the new record is saved.
                refreshStatistics()
            }.onFailure { error ->
                mutableUiState.update {
                    // The dialog and the draft stay as they are, so the user can retry.
                    it.copy(
                        isSubmitting = false,
                        submitErrorMessage = error.userFacingMessage()
                    )
                }
            }
        }
    }

    fun consumeCompletion() {
        mutableUiState.update {
            it.copy(completion = null)
        }
    }

    private fun loadTask(taskId: String) {
        // Cancelling the previous job means only the newest request writes its result.
        taskLoadJob?.cancel()
        taskLoadJob = viewModelScope.launch {
            // runCatching also catches CancellationException; onFailure rethrows it, so a load
            // cancelled by a newer one records no error.
            runCatching {
                checkInRepository.task(taskId)
            }.onSuccess { view ->
                mutableUiState.update {
                    // The result is dropped if the screen has switched to another task in the
                    // meantime.
                    if (it.taskId == taskId) {
                        it.copy(
                            task = view,
                            isTaskLoading = false,
                            taskErrorMessage = null
                        )
                    } else {
                        it
                    }
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                mutableUiState.update {
                    if (it.taskId == taskId) {
                        it.copy(
                            isTaskLoading = false,
                            taskErrorMessage = error.userFacingMessage()
                        )
                    } else {
                        it
                    }
                }
            }
        }
    }

    private fun loadStatistics(taskId: String) {
        statisticsLoadJob?.cancel()
        statisticsLoadJob = viewModelScope.launch {
            runCatching {
                checkInRepository.scoreStatistics(taskId)
            }.onSuccess { statistics ->
                mutableUiState.update {
                    if (it.taskId == taskId) {
                        it.copy(
                            statistics = statistics,
                            isStatisticsLoading = false,
                            statisticsErrorMessage = null
                        )
                    } else {
                        it
                    }
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                mutableUiState.update {
                    // Unlike a task failure, a statistics failure also clears any statistics kept
                    // from before.
                    if (it.taskId == taskId) {
                        it.copy(
                            statistics = null,
                            isStatisticsLoading = false,
                            statisticsErrorMessage = error.userFacingMessage()
                        )
                    } else {
                        it
                    }
                }
            }
        }
    }

    /**
     * The default text is used when the exception has no message or only whitespace.
     */
    private fun Throwable.userFacingMessage(): String =
        message?.takeIf { it.isNotBlank() } ?: DefaultErrorMessage

    /**
     * These are the user-facing texts for a blank id, for validation failures and for errors
     * without a message.
     */
    companion object {
        private const val BlankTaskIdMessage = "任务信息无效，请稍后重试。"
        private const val DefaultErrorMessage = "请稍后重试。"
        private const val InvalidResultValueMessage = "请输入有效的成绩数字。"
        private const val RequiredResultValueMessage = "请填写成绩。"
    }
}
