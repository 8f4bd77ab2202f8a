/*
 * Supplies per-index card content for the personal stats project list, handing the project id and
 * the selected variant id, null when none, to the open callback.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** 个人统计页项目卡片列表的条目内容。 */
class TiduanStatsScreenItemContent(
    private val items: List<Any>,
    private val onOpenProject: (String, String?) -> Unit,
) {
    /**
     * Every item must be a TiduanHomeStatsProjectCardPresentation; the click lambda is remembered
     * per item and callback.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val item = items[index] as TiduanHomeStatsProjectCardPresentation
        val onClick = remember(onOpenProject, item) {
            { onOpenProject(item.project.id, item.selectedVariant?.id) }
        }
        TiduanStatsProjectCard(item, onClick)
    }
}
