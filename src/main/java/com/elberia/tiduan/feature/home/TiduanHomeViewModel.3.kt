package com.elberia.tiduan.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TiduanHomeViewModel(
    private val checkInRepository: TiduanCheckInRepository
) : ViewModel() {

    private val mutableUiState = MutableStateFlow(TiduanHomeUiState())

    /**
     * Leaving variantId out clears any variant picked for the previous project.
     */
    fun openStatsProject(projectId: String, variantId: String? = null) {
        mutableUiState.update {
            it.copy(
                personalStats = it.personalStats.copy(
                    projectId = projectId,
                    variantId = variantId
                )
            )
        }
    }

    fun selectStatsVariant(variantId: String) {
        mutableUiState.update {
            it.copy(
                personalStats = it.personalStats.copy(variantId = variantId)
            )
        }
    }

    fun selectStatsPeriod(period: TiduanHomeStatsPeriod) {
        mutableUiState.update {
            it.copy(personalStats = it.personalStats.copy(period = period))
        }
    }

    fun loadPersonalRecords(force: Boolean = false) {
        val current = mutableUiState.value.personalRecords
        // A forced call skips this guard, so it can start a second request while one is still
        // loading.
        if (!force && (current.isLoading || current.hasLoaded)) return
        viewModelScope.launch {
            mutableUiState.update {
                it.copy(personalRecords = it.personalRecords.copy(isLoading = true, isLoadingMore = false, errorMessage = null))
            }
            // runCatching also catches CancellationException, so onFailure rethrows it;
            // cancellation then ends the coroutine instead of showing an error.
            runCatching {
                // Page numbers start at 1 with 30 records per page, and this result replaces the
                // list instead of merging into it.
                checkInRepository.personalExerciseRecords(1, 30)
            }.onSuccess { response ->
                mutableUiState.update {
                    // Keep the selection only while the selected record is still in the loaded page.
                    val selectedId = it.personalRecords.selectedRecordId
                        ?.takeIf { id -> response.records.any { record -> record.id == id } }
                    it.copy(
                        personalRecords = it.personalRecords.copy(
                            records = response.records,
                            page = response.page,
                            totalPages = response.totalPages,
                            total = response.total,
                            selectedRecordId = selectedId,
                            hasLoaded = true,
                            isLoading = false,
                            errorMessage = null
                        )
                    )
                }
                resolvePersonalRecordFiles(response.records.flatMap { profile -> recordCoverFileIds(profile) })
            }.onFailure { error ->
                if (error is CancellationException) throw error
                mutableUiState.update {
                    // hasLoaded is set even on failure, so later unforced calls return early and
                    // only force retries.
                    it.copy(personalRecords = it.personalRecords.copy(isLoading = false, hasLoaded = true, errorMessage = error.userFacingMessage()))
                }
            }
        }
    }

    fun loadMorePersonalRecords() {
        val current = mutableUiState.value.personalRecords
        if (!current.canLoadMore || current.isLoadingMore || current.isLoading) return
        viewModelScope.launch {
            // isLoadingMore is only set inside this coroutine, so the guard above does not cover
            // calls made before it runs.
            val nextPage = mutableUiState.value.personalRecords.page + 1
            mutableUiState.update {
                it.copy(personalRecords = it.personalRecords.copy(isLoadingMore = true, errorMessage = null))
            }
            runCatching {
                checkInRepository.personalExerciseRecords(nextPage, 30)
            }.onSuccess { response ->
                mutableUiState.update {
                    it.copy(
                        personalRecords = it.personalRecords.copy(
                            records = mergePersonalRecords(it.personalRecords.records, response.records),
                            page = response.page,
                            totalPages = response.totalPages,
                            total = response.total,
                            isLoadingMore = false,
                            errorMessage = null
                        )
                    )
                }
                resolvePersonalRecordFiles(response.records.flatMap { profile -> recordCoverFileIds(profile) })
            }.onFailure { error ->
                if (error is CancellationException) throw error
                mutableUiState.update {
                    it.copy(personalRecords = it.personalRecords.copy(isLoadingMore = false, errorMessage = error.userFacingMessage()))
                }
            }
        }
    }

    fun openPersonalRecord(recordId: String) {
        mutableUiState.update {
            // Clearing selectedRecord makes the call below return early, so file resolution waits
            // for resolveSelectedPersonalRecordFiles to run again once selectedRecord is set.
            it.copy(personalRecords = it.personalRecords.copy(selectedRecordId = recordId, selectedRecord = null))
        }
        resolveSelectedPersonalRecordFiles()
    }

    fun resolveSelectedPersonalRecordFiles() {
        val record = mutableUiState.value.personalRecords.selectedRecord ?: return
        resolvePersonalRecordFiles(recordDetailFileIds(record))
    }

    companion object
}
