/*
 * Reopens stats in the profile view model only when the home state's currently selected record has
 * the given id.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.runtime.State
import com.elberia.tiduan.feature.profile.ProfileViewModel

internal suspend fun syncSelectedRecordStats(
    recordId: String,
    profileViewModel: ProfileViewModel,
    uiState: State<TiduanHomeUiState>
) {
    val selectedRecord = uiState.value.personalRecords.selectedRecord
    // A null selection or a different id returns without calling the view model.
    if (selectedRecord != null && selectedRecord.id == recordId) {
        profileViewModel.openStatsRecord(selectedRecord)
    }
}
