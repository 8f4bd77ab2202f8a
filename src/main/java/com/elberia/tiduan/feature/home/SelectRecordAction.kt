/*
 * Opens a personal record in the profile view model first and then the home view model. Afterward
 * it reloads the record list with true if the current home state lacks that id. The scope argument
 * goes unused.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.runtime.State
import com.elberia.tiduan.feature.profile.ProfileViewModel
import kotlinx.coroutines.CoroutineScope

internal class SelectRecordAction(
    private val recordId: String,
    private val profileViewModel: ProfileViewModel,
    private val viewModel: TiduanHomeViewModel,
    private val uiState: State<TiduanHomeUiState>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A blank id stops here, so neither view model is called.
        if (recordId.isBlank()) {
            return
        }
        profileViewModel.openStatsRecord(recordId)
        viewModel.openPersonalRecord(recordId)
        // Reload the list from the start when the opened record is not loaded yet
        if (uiState.value.personalRecords.records.none { it.id == recordId }) {
            viewModel.loadPersonalRecords(true)
        }
    }
}
