/*
 * Renders one photo slot whose selection shows only as a border and whose empty state shows a
 * one-based slot number.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.core.design.TiduanSemanticColor

// Draws one photo slot: a rounded, clickable box that shows the photo when there is
// one, or its slot number otherwise.
@Composable
fun TiduanPhotoSlotCell(
    photo: TiduanLocalPhotoDraft?,
    index: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Clipping comes first so the background and the click ripple stay inside the rounded corners,
    // and the border uses the same 7.dp shape. When the slot is not selected, the border is 0.dp
    // wide and coloured like the background, so no outline shows.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(7.dp))
            .background(TiduanSemanticColor.surfaceLight)
            .border(
                width = if (selected) 2.dp else 0.dp,
                color = if (selected) TiduanSemanticColor.highlight else TiduanSemanticColor.surfaceLight,
                shape = RoundedCornerShape(7.dp)
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        if (photo != null) {
            TiduanLocalUriImage(photo.uriString)
        } else {
            // The index is zero-based, so slot 0 is labelled "1".
            Text((index + 1).toString(), style = MaterialTheme.typography.labelSmall, color = TiduanSemanticColor.textSecondary)
        }
    }
}
