/*
 * Loads the next page of exercise records and merges it into the stats state. Every update first
 * checks that the state still belongs to the requested user, so a response arriving after the user
 * changed leaves the newer state alone.
 */
package com.elberia.tiduan.feature.profile

import kotlinx.coroutines.flow.update

internal suspend fun ProfileViewModel.loadMoreStatsRecords(
    currentState: ProfileStatsState,
    userId: String,
) {
    // Example: with page 2 loaded this requests page 3, but the stored page becomes whatever page
    // the result reports.
    val nextPage = currentState.page + 1
    statsState.update { state ->
        if (state.ownerUserId == userId) {
            state.copy(isLoadingMore = true, errorMessage = null)
        } else {
            state
        }
    }
    runCatching {
        checkInRepository.personalExerciseRecords(
            page = nextPage,
            pageSize = 30,
        )
    }.onSuccess { result ->
        if (!isCurrentStatsOwner(userId)) return
        statsState.update { state ->
            if (state.ownerUserId == userId) {
                val mergedRecords = profileStatsMergedExerciseRecords(state.records, result.records)
                state.copy(
                    page = result.page,
                    records = mergedRecords,
                    // Keep the selection only while its record is still listed somewhere.
                    selectedRecordId = state.selectedRecordId?.takeIf { selectedId ->
                        mergedRecords.any { it.id == selectedId } ||
                            state.statisticsRecords.any { it.id == selectedId }
                    },
                    totalRecords = result.total,
                    totalPages = result.totalPages,
                    isLoadingMore = false,
                    errorMessage = null,
                )
            } else {
                state
            }
        }
        // Only the newly fetched records get covers resolved, after the merged list is stored.
        resolveRecordCovers(result.records, userId)
    }.onFailure { throwable ->
        if (!isCurrentStatsOwner(userId)) return
        statsState.update { state ->
            if (state.ownerUserId == userId) {
                state.copy(
                    isLoadingMore = false,
                    errorMessage = userFacingMessage(throwable),
                )
            } else {
                state
            }
        }
    }
}
