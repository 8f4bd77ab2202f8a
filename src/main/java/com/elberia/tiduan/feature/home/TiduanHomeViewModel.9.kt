package com.elberia.tiduan.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.auth.AuthSessionRepository
import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordListSort
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class TiduanHomeViewModel(
    private val authSessionRepository: AuthSessionRepository,
    private val checkInRepository: TiduanCheckInRepository,
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(TiduanHomeUiState())
    private var activityLoadGeneration: Int = 0

    private fun loadActivitySummary() {
        // Each call takes a new generation before launching, so a slower, older load finds a
        // mismatch and its result or error is dropped.
        val generation = ++activityLoadGeneration
        val range = TiduanHomeActivitySummary.dateRange()
        viewModelScope.launch {
            mutableUiState.update { it.copy(isLoadingActivity = true, activityError = null) }
            runCatching {
                loadActivityRecords(
                    recordedFrom = TiduanHomeActivitySummary.isoString(range.start),
                    recordedTo = TiduanHomeActivitySummary.isoString(range.end)
                )
            }.onSuccess { records ->
                // Results of a load that a newer one has replaced are dropped.
                if (activityLoadGeneration == generation) {
                    val summary = TiduanHomeActivitySummary.from(records)
                    mutableUiState.update { state ->
                        state.copy(
                            activityError = null,
                            isLoadingActivity = false,
                            activitySummary = summary,
                            selectedActivityDateString = summary.selectedLocalDateString(state.selectedActivityDateString)
                        )
                    }
                    // The summary may have changed the selected date, so the cover for the new
                    // selection is looked up here.
                    resolveSelectedActivityCoverIfNeeded()
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                if (activityLoadGeneration == generation) {
                    mutableUiState.update { it.copy(isLoadingActivity = false, activityError = error.userFacingMessage()) }
                }
            }
        }
    }

    private suspend fun loadActivityRecords(
        recordedFrom: String,
        recordedTo: String
    ): List<TiduanExerciseRecordView> {
        val records = mutableListOf<TiduanExerciseRecordView>()
        var page = 1
        while (true) {
            val result = checkInRepository.personalExerciseRecords(
                page = page,
                pageSize = 60,
                recordedFrom = recordedFrom,
                recordedTo = recordedTo,
                sort = TiduanExerciseRecordListSort.recorded_desc
            )
            records += result.records
            // Pages run from 1 until the reported total; 130 records at 60 per page give pages 1,
            // 2 and 3. A total of 0 still stops after page 1.
            if (page >= result.totalPages) break
            page += 1
        }
        return records
    }

    suspend fun loadAllPersonalScoreRecords(): List<TiduanExerciseRecordView> {
        val records = mutableListOf<TiduanExerciseRecordView>()
        var page = 1
        while (true) {
            val result = checkInRepository.personalExerciseRecords(
                page = page,
                pageSize = 60
            )
            // Filtering happens per page, so a page may add fewer than 60 records while paging
            // still follows totalPages.
            records += result.records.filter { it.tiduanHasScoreResult() }
            if (page >= result.totalPages) break
            page += 1
        }
        return records
    }

    private fun resolveSelectedActivityCoverIfNeeded() {
        val state = mutableUiState.value
        val fileId = state.selectedActivityRecord?.coverFileId?.trim()?.takeIf { it.isNotEmpty() } ?: return
        // Skips ids already resolved or with a request in flight, so repeated selections don't
        // send duplicate requests.
        if (state.resolvedFilesById[fileId] != null || fileId in state.resolvingFileIds) return
        mutableUiState.update { it.copy(resolvingFileIds = it.resolvingFileIds + fileId) }
        viewModelScope.launch {
            runCatching {
                authSessionRepository.resolveFiles(listOf(fileId))
            }.onSuccess { result ->
                val resolved = result.files.associateBy { it.fileId }
                mutableUiState.update { current ->
                    current.copy(
                        resolvedFilesById = current.resolvedFilesById + resolved,
                        resolvingFileIds = current.resolvingFileIds - fileId
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // The id leaves the in-flight set on failure too, so a later call can retry it.
                mutableUiState.update { current ->
                    current.copy(resolvingFileIds = current.resolvingFileIds - fileId)
                }
            }
        }
    }

    companion object
}
