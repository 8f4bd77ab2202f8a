package com.elberia.tiduan.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TiduanHomeViewModel(
    private val checkInRepository: TiduanCheckInRepository,
    private val exerciseProjectRepository: TiduanExerciseProjectRepository
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(TiduanHomeUiState())

    companion object

    fun deleteSelectedPersonalRecord(onDeleted: () -> Unit) {
        val selectedRecordId = mutableUiState.value.personalRecords.selectedRecordId ?: return
        if (mutableUiState.value.personalRecords.isDeletingSelectedRecord) return
        viewModelScope.launch {
            mutableUiState.update {
                it.copy(
                    personalRecords = it.personalRecords.copy(
                        isDeletingSelectedRecord = true,
                        mutationError = null
                    )
                )
            }
            // runCatching also catches coroutine cancellation, so each failure branch rethrows
            // CancellationException; otherwise a cancelled scope would be shown as a delete error.
            runCatching { checkInRepository.deleteExerciseRecord(selectedRecordId) }
                .onSuccess { response ->
                    mutableUiState.update {
                        // This runs on the latest state, not the snapshot taken before the call,
                        // and filters by the id the server reports as deleted.
                        val remainingRecords = it.personalRecords.records
                            .filter { record -> record.id != response.recordId }
                        // Selection is cleared only if it still points at the deleted record, so a
                        // record picked while the request ran stays selected.
                        val nextSelectedRecordId = it.personalRecords.selectedRecordId
                            ?.takeUnless { selectedId -> selectedId == response.recordId }
                        it.copy(
                            personalRecords = it.personalRecords.copy(
                                records = remainingRecords,
                                total = (it.personalRecords.total - 1).coerceAtLeast(0),
                                isDeletingSelectedRecord = false,
                                selectedRecordId = nextSelectedRecordId,
                                mutationError = null
                            )
                        )
                    }
                    // Local state is updated first, so the callback runs after the deleted record
                    // is already gone from the list.
                    refreshHome()
                    onDeleted()
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    mutableUiState.update {
                        it.copy(
                            personalRecords = it.personalRecords.copy(
                                isDeletingSelectedRecord = false,
                                mutationError = error.userFacingMessage()
                            )
                        )
                    }
                }
        }
    }

    fun clearPersonalRecordMutationError() {
        mutableUiState.update {
            it.copy(personalRecords = it.personalRecords.copy(mutationError = null))
        }
    }

    fun selectActivityDate(localDateString: String?) {
        mutableUiState.update {
            // A date that is not selectable clears the selection instead of being stored.
            it.copy(
                selectedActivityDate = localDateString
                    ?.takeIf { date ->
                        it.activitySummary.isSelectable(date)
                    }
            )
        }
        resolveSelectedActivityCoverIfNeeded()
    }

    fun showProject(projectId: String) {
        mutateProjectList {
            exerciseProjectRepository.showUserExerciseProject(projectId)
        }
    }

    fun hideProject(projectId: String) {
        mutateProjectList {
            exerciseProjectRepository.hideUserExerciseProject(projectId)
        }
    }

    fun moveVisibleProject(fromIndex: Int, toIndex: Int) {
        val currentState = mutableUiState.value
        val projectList = currentState.projectList
        val visibleProjects = currentState.projectList.visibleProjects
        // Out-of-range or equal indices make this a no-op with no request sent.
        if (fromIndex !in visibleProjects.indices || toIndex !in visibleProjects.indices || fromIndex == toIndex) return
        // This snapshot is restored if the server rejects the new order.
        val previousList = projectList
        val reorderedProjects = visibleProjects.toMutableList().apply {
            // Remove-then-insert moves one item. For example, [A, B, C] moved from 0 to 2 becomes
            // [B, C, A].
            add(toIndex, removeAt(fromIndex))
        }
        val projectIds = reorderedProjects.map { it.project.id }
        // Apply the new order right away; it is rolled back if the server rejects it.
        mutableUiState.update {
            it.copy(
                projectList = projectList.copy(visibleProjects = reorderedProjects),
                visibleProjects = reorderedProjects.map { projectView -> projectView.project },
                actionInFlight = "__reorder__",
                actionError = null
            )
        }

        viewModelScope.launch {
            runCatching { exerciseProjectRepository.reorderUserExerciseProjects(projectIds) }
                .onSuccess { projectList ->
                    replaceProjectList(projectList)
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    mutableUiState.update {
                        it.copy(
                            projectList = previousList,
                            visibleProjects = previousList.visibleProjects.map { projectView -> projectView.project },
                            actionError = error.userFacingMessage()
                        )
                    }
                }
            // The in-flight marker is cleared after both success and rollback.
            mutableUiState.update {
                it.copy(actionInFlight = null)
            }
        }
    }

}
