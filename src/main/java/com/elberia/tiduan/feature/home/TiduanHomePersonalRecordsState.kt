/*
 * Holds the state of the paged personal-record list, with flags for loading, paging and deleting
 * the selected record.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

data class TiduanHomePersonalRecordsState(
    val errorMessage: String? = null,
    val hasLoaded: Boolean = false,
    val isDeletingSelectedRecord: Boolean = false,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val mutationErrorMessage: String? = null,
    val page: Int = 1,
    val records: List<TiduanExerciseRecordView> = emptyList(),
    val selectedRecordId: String? = null,
    val total: Int = 0,
    val totalPages: Int = 0,
) {
    /**
     * False before the first load or when there are no pages. At page 2 of 3 it is true, and at
     * page 3 of 3 it is false.
     */
    val canLoadMore: Boolean
        get() = hasLoaded && totalPages > 0 && page < totalPages

    /**
     * Null when nothing is selected, or when the selected id is not among the loaded records.
     */
    val selectedRecord: TiduanExerciseRecordView?
        get() = selectedRecordId?.let { recordId -> records.firstOrNull { it.id == recordId } }
}
