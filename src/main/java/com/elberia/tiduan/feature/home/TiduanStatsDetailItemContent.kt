/*
 * Supplies per-index row content for the stats detail lazy list, rendering each record through
 * TiduanStatsRecordRow with a remembered open callback.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

/** 统计详情页记录列表的条目内容。 */
class TiduanStatsDetailItemContent(
    private val items: List<Any>,
    private val onOpenRecord: (String) -> Unit,
) {
    /**
     * Every item must be a TiduanExerciseRecordView or the cast throws; the click lambda is reused
     * until the callback or item changes.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val item = items[index] as TiduanExerciseRecordView
        val onClick = remember(onOpenRecord, item) {
            { onOpenRecord(item.id) }
        }
        TiduanStatsRecordRow(item, onClick)
    }
}
