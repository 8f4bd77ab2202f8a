/*
 * Drives a team's check-in task screens: a short preview of active tasks and a paged full list
 * filtered by status, both held in one StateFlow of TeamTaskUiState. Each public entry point trims
 * and checks the team id and reads the current state to decide whether a request is needed. It
 * then launches a coroutine in viewModelScope that calls TiduanCheckInRepository and writes the
 * result back with update. Every full-list load goes through loadTasks, which keeps one listJob so
 * a newer request cancels the older one. Deletions run in deleteJob and, on success, force a list
 * refresh, while repository errors become messages in the state.
 */
package com.elberia.tiduan.feature.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskStatus
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class TeamTaskListViewModel @Inject constructor(
    private val checkInRepository: TiduanCheckInRepository,
) : ViewModel() {
    /**
     * The only writable copy of the screen state; the UI observes the read-only uiState, and every
     * change goes through update so each write is applied to the latest value.
     */
    private val mutableUiState = MutableStateFlow(TeamTaskUiState())
    val uiState: StateFlow<TeamTaskUiState> = mutableUiState.asStateFlow()

    /**
     * Holds the in-flight full-list request so loadTasks can cancel it before starting another;
     * preview requests are not tracked here.
     */
    private var listJob: Job? = null
    private var deleteJob: Job? = null

    /**
     * Fetches the first three active tasks for the preview. The id is trimmed, so " t1 " and "t1"
     * count as the same team.
     */
    fun loadPreview(teamId: String, force: Boolean = false) {
        val normalizedTeamId = teamId.trim()
        if (normalizedTeamId.isEmpty()) {
            mutableUiState.update {
                it.copy(
                    preview = TeamTaskPreviewUiState(
                        errorMessage = BlankTeamIdMessage,
                    ),
                )
            }
            return
        }

        val currentPreview = mutableUiState.value.preview
        // A request for this team is already running, so a second one is skipped unless force is
        // set.
        if (currentPreview.isLoading && currentPreview.teamId == normalizedTeamId && !force) {
            return
        }

        mutableUiState.update {
            // For the same team the tasks already shown stay visible while loading; a different
            // team starts from an empty preview.
            val nextPreview = if (currentPreview.teamId == normalizedTeamId) {
                currentPreview.copy(
                    isLoading = true,
                    errorMessage = null,
                )
            } else {
                TeamTaskPreviewUiState(
                    teamId = normalizedTeamId,
                    isLoading = true,
                )
            }
            it.copy(preview = nextPreview)
        }

        viewModelScope.launch {
            runCatching {
                checkInRepository.listTasks(
                    teamId = normalizedTeamId,
                    status = TiduanCheckInTaskStatus.active,
                    page = 1,
                    pageSize = 3,
                ).tasks
            }.onSuccess { tasks ->
                mutableUiState.update {
                    // If another loadPreview switched the preview to a different team while this
                    // request ran, this result is dropped instead of overwriting the newer team's
                    // preview.
                    if (it.preview.teamId != normalizedTeamId) return@update it
                    it.copy(
                        preview = TeamTaskPreviewUiState(
                            teamId = normalizedTeamId,
                            tasks = tasks,
                        ),
                    )
                }
            }.onFailure { throwable ->
                mutableUiState.update {
                    if (it.preview.teamId != normalizedTeamId) return@update it
                    it.copy(
                        preview = TeamTaskPreviewUiState(
                            teamId = normalizedTeamId,
                            errorMessage = throwable.userFacingMessage(),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Opens the full list. The selected status carries over only when the team is unchanged; a new
     * team starts on active.
     */
    fun showAllTasks(teamId: String, force: Boolean = false) {
        val normalizedTeamId = teamId.trim()
        if (normalizedTeamId.isEmpty()) {
            mutableUiState.update {
                it.copy(
                    list = TeamTaskListUiState(errorMessage = BlankTeamIdMessage),
                )
            }
            return
        }

        val currentList = mutableUiState.value.list
        val selectedStatus = if (currentList.teamId == normalizedTeamId) {
            currentList.selectedStatus
        } else {
            TiduanCheckInTaskStatus.active
        }
        // Example: same team, tasks loaded, no error and force false gives false, so no request is
        // sent; a team change, an empty list, an error or force each cause a reload.
        val shouldForceReload = currentList.teamId != normalizedTeamId ||
            currentList.tasks.isEmpty() ||
            currentList.errorMessage != null ||
            force
        if (!shouldForceReload) {
            return
        }
        // For the same team the old rows stay visible during the reload; for a new team the list
        // is cleared.
        loadTasks(
            append = false,
            teamId = normalizedTeamId,
            status = selectedStatus,
            preserveCurrentTasks = currentList.teamId == normalizedTeamId,
        )
    }

    fun selectStatus(status: TiduanCheckInTaskStatus) {
        val currentList = mutableUiState.value.list
        val currentTeamId = currentList.teamId ?: return
        // Skips the request only when this status is already shown with rows; an empty list is
        // fetched again. A different status clears the rows, since they belong to another filter.
        if (currentList.selectedStatus == status && currentList.tasks.isNotEmpty()) {
            return
        }
        loadTasks(
            append = false,
            teamId = currentTeamId,
            status = status,
            preserveCurrentTasks = false,
        )
    }

    /**
     * Reloads page 1 of the current status. force bypasses the in-progress check, which the
     * post-delete refresh relies on.
     */
    fun refreshTasks(force: Boolean = false) {
        val currentList = mutableUiState.value.list
        val currentTeamId = currentList.teamId ?: return
        if (currentList.isLoading && !force) {
            return
        }
        loadTasks(
            append = false,
            teamId = currentTeamId,
            status = currentList.selectedStatus,
            preserveCurrentTasks = currentList.tasks.isNotEmpty(),
        )
    }

    fun loadMoreTasks() {
        val currentList = mutableUiState.value.list
        val currentTeamId = currentList.teamId ?: return
        // No page is requested while a load runs or when canLoadMore is false, so two appends
        // cannot fetch the same page twice.
        if (currentList.isLoading || !currentList.canLoadMore) {
            return
        }
        loadTasks(
            append = true,
            teamId = currentTeamId,
            status = currentList.selectedStatus,
            preserveCurrentTasks = true,
        )
    }

    /**
     * Only one deletion runs at a time; deletingTaskId marks the task in the state until the
     * request ends either way.
     */
    fun deleteTask(task: TiduanCheckInTaskView) {
        if (mutableUiState.value.list.isDeleting) {
            return
        }
        deleteJob?.cancel()
        mutableUiState.update {
            it.copy(
                list = it.list.copy(
                    deleteErrorMessage = null,
                    deletingTaskId = task.id,
                ),
            )
        }
        deleteJob = viewModelScope.launch {
            runCatching {
                checkInRepository.deleteTask(task.id)
            }.onSuccess {
                mutableUiState.update {
                    it.copy(
                        list = it.list.copy(deletingTaskId = null),
                    )
                }
                // Forced so the list is reloaded from page 1 even if a load is running; loadTasks
                // cancels that load first.
                refreshTasks(force = true)
            }.onFailure { throwable ->
                mutableUiState.update {
                    it.copy(
                        list = it.list.copy(
                            deleteErrorMessage = throwable.userFacingMessage(),
                            deletingTaskId = null,
                        ),
                    )
                }
            }
        }
    }

    fun clearDeleteError() {
        mutableUiState.update {
            it.copy(list = it.list.copy(deleteErrorMessage = null))
        }
    }

    /**
     * Shared loader for the full list. nextPage comes from the state read before the update: with
     * page 2 shown, an append requests page 3 while the state keeps page 2 and its rows until the
     * response arrives; otherwise page 1 is requested.
     */
    private fun loadTasks(
        append: Boolean,
        teamId: String,
        status: TiduanCheckInTaskStatus,
        preserveCurrentTasks: Boolean,
    ) {
        val currentList = mutableUiState.value.list
        val nextPage = if (append) currentList.page + 1 else 1
        // The loading state keeps the delete fields, and keeps page, tasks and totals only when
        // appending or preserving; otherwise they reset to zero and empty.
        mutableUiState.update {
            it.copy(
                list = TeamTaskListUiState(
                    teamId = teamId,
                    selectedStatus = status,
                    isLoading = true,
                    page = if (append || preserveCurrentTasks) currentList.page else 0,
                    tasks = if (append || preserveCurrentTasks) currentList.tasks else emptyList(),
                    total = if (append || preserveCurrentTasks) currentList.total else 0,
                    totalPages = if (append || preserveCurrentTasks) currentList.totalPages else 0,
                    deletingTaskId = it.list.deletingTaskId,
                    deleteErrorMessage = it.list.deleteErrorMessage,
                ),
            )
        }
        listJob?.cancel()
        listJob = viewModelScope.launch {
            runCatching {
                checkInRepository.listTasks(
                    teamId = teamId,
                    status = status,
                    page = nextPage,
                    pageSize = 20,
                )
            }.onSuccess { response ->
                mutableUiState.update {
                    // An append adds the response to the rows currently in the state; a reload
                    // replaces them. Page and totals always come from the response.
                    val mergedTasks = if (append) {
                        it.list.tasks + response.tasks
                    } else {
                        response.tasks
                    }
                    it.copy(
                        list = TeamTaskListUiState(
                            teamId = teamId,
                            selectedStatus = status,
                            page = response.page,
                            tasks = mergedTasks,
                            total = response.total,
                            totalPages = response.totalPages,
                            deletingTaskId = it.list.deletingTaskId,
                            deleteErrorMessage = it.list.deleteErrorMessage,
                        ),
                    )
                }
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                // Cancellation is rethrown just above, so a superseded request ends without
                // writing an error. Any other failure replaces the list with only team, status and
                // message, dropping rows, page and delete fields.
                mutableUiState.update {
                    it.copy(
                        list = TeamTaskListUiState(
                            teamId = teamId,
                            selectedStatus = status,
                            errorMessage = throwable.userFacingMessage(),
                        ),
                    )
                }
            }
        }
    }

    /**
     * A null or blank exception message falls back to DefaultErrorMessage.
     */
    private fun Throwable.userFacingMessage(): String {
        return message?.takeIf { it.isNotBlank() } ?: DefaultErrorMessage
    }

    companion object {
        private const val BlankTeamIdMessage = "队伍信息无效，请稍后重试。"
        private const val DefaultErrorMessage = "请稍后重试。"
    }
}
