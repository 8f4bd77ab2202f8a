/*
 * Draws one row of a reminder wheel. It looks up the Int at the given index, formats it with
 * itemText, and centres it in a full-width box of height itemHeight. A row counts as selected when
 * its value equals the current value of centeredItemState, which switches the text to the primary
 * colour and semi-bold weight. Because that State is read inside the composable, rows recompose
 * when the centred value changes.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.elberia.tiduan.core.design.TiduanSemanticColor

private class CheckInReminderWheelItem(
    private val items: List<Int>,
    private val itemHeight: Dp,
    private val centeredItemState: State<Int>,
    private val itemText: (Int) -> String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val value = items[i]
        // This compares values, not indices, so duplicate values in items would all show as
        // selected.
        val selected = value == centeredItemState.value
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(itemHeight)
                .padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = itemText(value),
                style = MaterialTheme.typography.bodyLarge,
                color = if (selected) TiduanSemanticColor.textPrimary else TiduanSemanticColor.textSecondary,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                textAlign = TextAlign.Center
            )
        }
    }
}
