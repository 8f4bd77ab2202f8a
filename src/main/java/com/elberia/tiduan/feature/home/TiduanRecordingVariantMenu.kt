/*
 * Renders a compact picker for exercise project variants: a rounded surface shows the selected
 * variant's name, a red dot when that variant's id is in the pending set, and a down arrow.
 * Tapping the surface sets a saveable expanded flag that opens a menu listing every variant, each
 * with the same pending dot and the selected one tinted with the success color. The selection
 * itself is owned by the caller, so the shown name changes only after the caller passes a new
 * selectedVariantId in response to onSelect.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.core.design.TiduanPalette
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectVariantView

// Variant picker menu: a clickable box that shows the selected variant's name
// and opens a dropdown listing the variants.
@Composable
fun TiduanRecordingVariantMenu(
    variants: List<TiduanExerciseProjectVariantView>,
    enabled: Boolean,
    pendingVariantIds: Set<String>,
    selectedVariantId: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // If no id matches selectedVariantId, including when the list is empty, selected is null and
    // the label shows the placeholder text; with duplicate ids the first match wins.
    val selected = variants.firstOrNull { variant -> variant.id == selectedVariantId }
    // rememberSaveable keeps the open state across configuration changes, not just recompositions.
    var expanded by rememberSaveable { mutableStateOf(false) }
    Box(modifier = modifier) {
        // Taps are ignored unless the picker is enabled and has at least one variant, so an empty
        // list never opens a blank menu.
        val canOpen = enabled && variants.isNotEmpty()
        Surface(
            modifier = Modifier
                .heightIn(min = 40.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable(enabled = canOpen) { expanded = true },
            shape = RoundedCornerShape(8.dp),
            color = TiduanSemanticColor.surfaceDark
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight with fill = false lets a long name shrink and end in an ellipsis to leave
                // room for the dot and arrow, while a short name keeps its natural width.
                Text(
                    text = selected?.name ?: "暂无子项",
                    modifier = Modifier.weight(1f, fill = false),
                    color = TiduanPalette.brandGreen,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis
                )
                // Both checks are needed: for example, with selectedVariantId "b" and pending
                // {"b"} the dot shows, but with pending {"a"}, or with no variant named "b", it
                // does not.
                if (selected != null && pendingVariantIds.contains(selected.id)) {
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(TiduanSemanticColor.error)
                    )
                }
                // The arrow has no content description, so accessibility services read only the
                // label.
                Icon(
                    imageVector = Icons.Outlined.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = TiduanPalette.brandGreen.copy(alpha = 0.82f)
                )
            }
        }
        // Placed in the same Box as the surface so the menu anchors to it; tapping outside resets
        // expanded through onDismissRequest.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Each item closes the menu and then reports its id, so picking the already selected
            // variant still calls onSelect.
            variants.forEach { variant ->
                DropdownMenuItem(
                    text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) fills the row so the pending dots line up at the trailing
                            // edge of every item.
                            Text(
                                text = variant.name,
                                color = if (variant.id == selectedVariantId) TiduanSemanticColor.success else TiduanSemanticColor.textPrimary,
                                modifier = Modifier.weight(1f)
                            )
                            if (pendingVariantIds.contains(variant.id)) {
                                Box(
                                    modifier = Modifier
                                        .size(6.dp)
                                        .clip(CircleShape)
                                        .background(TiduanSemanticColor.error)
                                )
                            }
                        }
                    },
                    onClick = {
                        expanded = false
                        onSelect(variant.id)
                    }
                )
            }
        }
    }
}
