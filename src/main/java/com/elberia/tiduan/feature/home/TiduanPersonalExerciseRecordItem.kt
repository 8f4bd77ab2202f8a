/*
 * Renders the grid entry at an index as a personal record card, paired with the record's cover
 * file looked up in the UI state.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

@Composable
private fun LazyGridItemScope.TiduanPersonalExerciseRecordItem(items: List<Any>, uiState: TiduanHomeUiState, onOpenRecord: (String) -> Unit, index: Int) {
    val record = items[index] as TiduanExerciseRecordView
    TiduanPersonalRecordCard(
        record,
        record.coverFileId?.let { fid -> uiState.resolvedFilesById[fid] },
        { onOpenRecord(record.id) }
    )
}
