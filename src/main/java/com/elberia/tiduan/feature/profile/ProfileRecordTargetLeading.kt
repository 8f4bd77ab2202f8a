/*
 * Draws the 36 dp circular badge at the start of a record target row from its presentation.
 * Exactly one content is chosen: the exercise icon when the row is a task and its icon asset maps
 * to a resource, otherwise the member grid when one is present, otherwise the leading text or a
 * check mark.
 */
package com.elberia.tiduan.feature.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.tiduan.tiduanExerciseIconResourceId

/**
 * Leading badge of a record target row: the project icon for a task, the team's member grid (or
 * its initial) for a free check-in.
 */
@Composable
internal fun ProfileRecordTargetLeading(presentation: ProfileRecordTargetRowPresentation) {
    // A null icon asset gives a null resource id here, which sends even a task row to the grid or
    // text branches.
    val iconResourceId = presentation.iconAsset?.tiduanExerciseIconResourceId()
    val grid = presentation.leadingGrid
    Box(
        modifier = Modifier.size(36.dp).clip(CircleShape).background(TiduanSemanticColor.surfaceLight),
        contentAlignment = Alignment.Center,
    ) {
        when {
            presentation.leadingKind == ProfileRecordTargetLeadingKind.Task && iconResourceId != null ->
                Image(painter = painterResource(iconResourceId), contentDescription = null, modifier = Modifier.size(24.dp))
            // The whole grid carries one accessibility label instead of each glyph being read out.
            grid != null -> Column(modifier = Modifier.semantics { contentDescription = grid.accessibilityLabel }) {
                // chunked(2) lays cells out two per row, so 4 cells make two full rows and 3 cells
                // make rows of 2 and 1.
                grid.cells.chunked(2).forEach { row ->
                    Row { row.forEach { cell -> Text(cell.glyph, style = MaterialTheme.typography.labelSmall) } }
                }
            }
            else -> Text(presentation.leadingText ?: "✓", color = TiduanSemanticColor.textPrimary)
        }
    }
}
