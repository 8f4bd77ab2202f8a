/*
 * Renders a segmented control for jump-rope recognition sensitivity. The caller owns the selected
 * value and gets taps through onChange, so the chips only show that state and never change it
 * themselves. The outer surface draws the track, and each chip's color and text weight depend on
 * whether its entry equals the current sensitivity.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeRecognitionSensitivity

// Jump-rope sensitivity selector: shows one clickable chip for each sensitivity level
// and highlights the chosen one.
@Composable
fun TiduanJumpRopeSensitivityControl(
    sensitivity: TiduanJumpRopeRecognitionSensitivity,
    onChange: (TiduanJumpRopeRecognitionSensitivity) -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = TiduanSemanticColor.surfaceLight,
    ) {
        Row(
            modifier = Modifier.padding(2.dp),
        ) {
            // Chips follow the enum's declared order, so adding or reordering entries changes the
            // layout. Each chip is 43 dp wide, so the row grows by 43 dp per entry, plus 2 dp of
            // padding on each side.
            TiduanJumpRopeRecognitionSensitivity.entries.forEach { value ->
                val interactionSource = remember(value.ordinal) { MutableInteractionSource() }
                // The interaction source and click lambda are remembered per ordinal, so each chip
                // keeps stable objects across recompositions. Indication is null, so taps show no
                // ripple. Tapping the already-selected chip still calls onChange with the same
                // value.
                Surface(
                    modifier = Modifier
                        .height(30.dp)
                        .width(43.dp)
                        .clip(RoundedCornerShape(7.dp))
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = remember(onChange, value.ordinal) { { onChange(value) } },
                        ),
                    shape = RoundedCornerShape(7.dp),
                    color = if (value == sensitivity) TiduanSemanticColor.surfaceCard else TiduanSemanticColor.surfaceLight,
                ) {
                    // The Box centers the label inside the fixed 30 by 43 dp chip.
                    Box(contentAlignment = Alignment.Center) {
                        // With maxLines set to 1, a longer display name is clipped at the chip
                        // edge instead of wrapping.
                        Text(
                            text = value.displayName,
                            style = MaterialTheme.typography.labelSmall,
                            color = TiduanSemanticColor.textPrimary,
                            fontWeight = if (value == sensitivity) FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
