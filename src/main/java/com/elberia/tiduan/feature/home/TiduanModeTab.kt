/*
 * Draws one selectable tab as a 30dp-high rounded Surface with a centred label, and forwards
 * clicks straight to the caller's onClick. The tab holds no selection state itself, so the caller
 * must pass the updated selected value after each click.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.core.design.TiduanSemanticColor

// Rounded tab label; the background follows the selection, the text colour follows the enabled state.
@Composable
fun TiduanModeTab(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The source is remembered so it survives recomposition, and because indication is null,
    // presses show no ripple.
    val interaction = remember { MutableInteractionSource() }
    // When enabled is false, clickable ignores taps, so a disabled tab never calls onClick.
    Surface(
        modifier = modifier
            .height(30.dp)
            .clip(RoundedCornerShape(7.dp))
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(7.dp),
        color = when {
            // For example, selected=true with enabled=false gives a card-coloured tab with
            // secondary-coloured text.
            selected -> TiduanSemanticColor.surfaceCard
            else -> TiduanSemanticColor.surfaceLight
        },
    ) {
        // Only the height is fixed, so the width comes from the text or from the modifier passed
        // in.
        Box(contentAlignment = Alignment.Center) {
            // The type style comes from the enclosing MaterialTheme, while the colours come from
            // TiduanSemanticColor.
            Text(
                text = text,
                color = if (enabled) TiduanSemanticColor.textPrimary else TiduanSemanticColor.textSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
