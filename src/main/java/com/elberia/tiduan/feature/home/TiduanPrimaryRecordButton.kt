/*
 * Draws the primary recording button from one state value. Its visual role sets the size, corner
 * radius, fill and title color, and its enabled flag alone decides whether clicks reach onClick.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.core.design.TiduanPalette
import com.elberia.tiduan.core.design.TiduanSemanticColor

// The Start role draws a round button; the other roles draw a wider rounded rectangle.
@Composable
internal fun TiduanPrimaryRecordButton(
    state: TiduanPrimaryRecordingButtonState,
    onClick: () -> Unit
) {
    // For Start, the 46dp radius is half of the 92dp side, so the shape is a circle. The other
    // roles are 94 by 74 with 18dp corners. Clicks depend only on isActionEnabled, never on the
    // role.
    Surface(
        modifier = Modifier
            .width(if (state.visualRole == TiduanPrimaryRecordingButtonVisualRole.Start) 92.dp else 94.dp)
            .height(if (state.visualRole == TiduanPrimaryRecordingButtonVisualRole.Start) 92.dp else 74.dp)
            .clickable(enabled = state.isActionEnabled, onClick = onClick),
        shape = RoundedCornerShape(
            if (state.visualRole == TiduanPrimaryRecordingButtonVisualRole.Start) 46.dp else 18.dp
        ),
        color = when (state.visualRole) {
            // This when has no else branch, so a new role needs a branch here and in the title
            // color below.
            TiduanPrimaryRecordingButtonVisualRole.Start -> TiduanSemanticColor.surfaceDark
            TiduanPrimaryRecordingButtonVisualRole.ManualStop -> TiduanSemanticColor.error
            // The dark fill at 42% alpha shows that progress cannot be acted on.
            TiduanPrimaryRecordingButtonVisualRole.DisabledProgress -> TiduanSemanticColor.surfaceDark.copy(alpha = 0.42f)
        }
    ) {
        // The Box centers the title inside the Surface's fixed size.
        Box(contentAlignment = Alignment.Center) {
            // Long titles wrap to at most two lines and then end in an ellipsis.
            Text(
                text = state.title,
                color = when (state.visualRole) {
                    TiduanPrimaryRecordingButtonVisualRole.Start -> TiduanPalette.brandGreen
                    TiduanPrimaryRecordingButtonVisualRole.ManualStop -> TiduanSemanticColor.textInverse
                    // The green is dimmed to 55% alpha to match the faded fill.
                    TiduanPrimaryRecordingButtonVisualRole.DisabledProgress -> TiduanPalette.brandGreen.copy(alpha = 0.55f)
                },
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}
