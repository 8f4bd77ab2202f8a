/*
 * Renders one task-bar tab as a single-line clickable title that is ellipsized when too long. A
 * selected tab is drawn bold in the primary text colour. Clicks go through a TeamCheckInTabClick.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.core.design.TiduanSemanticColor

/**
 * 任务栏中单个标签的内容。
 *
 * 持有 (items, onSelectFree, onSelectTask)，在 Item(index) 中显示标签标题并创建对应的 onClick 回调。
 */
internal class TeamCheckInTaskBarItem(
    private val items: List<TeamCheckInTaskBarTab>,
    private val onSelectFree: () -> Unit,
    private val onSelectTask: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The index comes from the lazy list and must lie within items, or the lookup throws.
        val tab = items[index]
        // Keyed on the tab and both callbacks, the same click object is reused across
        // recompositions until one of them changes.
        val onClick = remember(tab, onSelectFree, onSelectTask) {
            TeamCheckInTabClick(tab, onSelectFree, onSelectTask)
        }
        Text(
            text = tab.title,
            modifier = Modifier
                .clickable(onClick = onClick)
                .padding(horizontal = 2.dp, vertical = 5.dp),
            color = if (tab.isSelected) {
                TiduanSemanticColor.textPrimary
            } else {
                // Unselected tabs use onSurface at 62% alpha instead of a semantic colour.
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f)
            },
            fontWeight = if (tab.isSelected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
