/*
 * Draws a full-width tab row with one tab per label and reports a tapped tab as its list index
 * through onSelectIndex. Selection is not stored here, so the caller must pass the new index back
 * as selectedIndex for the highlight to move.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.elberia.tiduan.core.design.TiduanSemanticColor

@Composable
fun TeamListTabs(
    labels: List<String>,
    selectedIndex: Int,
    onSelectIndex: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    PrimaryTabRow(
        selectedTabIndex = selectedIndex,
        modifier = modifier.fillMaxWidth(),
        containerColor = MaterialTheme.colorScheme.background,
        contentColor = TiduanSemanticColor.highlight
    ) {
        // Tabs follow label order: with labels A, B, C, tapping C sends 2, and selectedIndex 2
        // marks C as selected.
        labels.forEachIndexed { index, label ->
            Tab(
                selected = selectedIndex == index,
                onClick = { onSelectIndex(index) },
                text = {
                    Text(
                        text = label,
                        style = MaterialTheme.typography.titleSmall
                    )
                },
                selectedContentColor = TiduanSemanticColor.highlight,
                unselectedContentColor = TiduanSemanticColor.textSecondary
            )
        }
    }
}
