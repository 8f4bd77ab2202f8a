/*
 * Builds two Compose pieces of the recording screen: dropdown rows for choosing an exercise
 * project variant, and a two-tab switch between video and photo evidence modes. The menu rows
 * share the caller's MutableState so that a tap closes the menu before the chosen variant id is
 * reported. The tabs keep no state of their own; they only report the tapped mode through onSelect
 * and show whatever selectedEvidenceMode the caller passes back.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectVariantView

/**
 * Emits menu items only, so it must be called inside a dropdown menu's content; enabled applies to
 * every row alike.
 */
@Composable
internal fun TiduanRecordingVariantMenuItems(
    variants: List<TiduanExerciseProjectVariantView>,
    selectedVariant: TiduanExerciseProjectVariantView?,
    menuExpanded: MutableState<Boolean>,
    onVariantSelected: (String) -> Unit,
    enabled: Boolean,
    projectVariantIdsWithPendingCheckIn: Set<String>
) {
    // One row per variant in list order; an empty list adds no rows.
    variants.forEach { variant ->
        DropdownMenuItem(
            text = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(variant.name)
                    // Matching is by id string, so a variant is marked pending only when its exact
                    // id is in the set, and an empty set marks none.
                    if (variant.id in projectVariantIdsWithPendingCheckIn) {
                        Text(
                            text = "待打卡",
                            color = TiduanSemanticColor.error,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            },
            onClick = {
                menuExpanded.value = false
                onVariantSelected(variant.id)
            },
            // Only the currently selected variant gets a leading icon.
            leadingIcon = if (variant.id == selectedVariant?.id) {
                { Icon(Icons.Default.Check, contentDescription = null) }
            } else {
                null
            },
            enabled = enabled
        )
    }
}

/**
 * Stateless tab switch; highlighting changes only when the caller passes a new
 * selectedEvidenceMode.
 */
@Composable
fun TiduanRecordingMediaModeTabs(
    selectedEvidenceMode: TiduanRecordMediaMode,
    isEnabled: Boolean,
    onSelect: (TiduanRecordMediaMode) -> Unit
) {
    // The full-width outer row centers the fixed-width pill horizontally.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TiduanSemanticColor.surfaceCard)
            .padding(horizontal = 0.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        Surface(
            modifier = Modifier.width(172.dp),
            shape = RoundedCornerShape(8.dp),
            color = TiduanSemanticColor.surfaceLight
        ) {
            Row(
                modifier = Modifier.padding(2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Each tab gets a 1f weight, so the two split the pill evenly: 172dp minus 2dp
                // padding per side leaves 168dp, so 84dp per tab.
                TiduanModeTab(
                    "视频",
                    selectedEvidenceMode == TiduanRecordMediaMode.Video,
                    isEnabled,
                    { onSelect(TiduanRecordMediaMode.Video) },
                    Modifier.weight(1f)
                )
                TiduanModeTab(
                    "图片",
                    selectedEvidenceMode == TiduanRecordMediaMode.Photo,
                    isEnabled,
                    { onSelect(TiduanRecordMediaMode.Photo) },
                    Modifier.weight(1f)
                )
            }
        }
    }
}
