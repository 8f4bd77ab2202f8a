package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanSemanticColor

/**
 * Draws the body of one team task row: its title, status and completion,
 * its notes and dates, and the optional action buttons.
 */
@Composable
private fun RowContent(
  presentation: TeamTaskHistoryRowPresentation,
  showActions: Boolean,
  isDeleting: Boolean,
  onClick: () -> Unit,
  onIconAction: (() -> Unit)?,
  onDelete: (() -> Unit)?,
) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // The weight lets this column take whatever width the action buttons leave. Clicks are turned
    // off while a delete is in progress, so a row being removed cannot be opened.
    Column(
      modifier = Modifier
        .weight(1f)
        .clickable(enabled = !isDeleting, onClick = onClick),
      verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // Only this inner row is weighted, so the completion text keeps its full width and the
        // title is shortened with an ellipsis instead.
        Row(
          modifier = Modifier.weight(1f),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // Within this row the title is weighted, so the status label is never squeezed.
          Text(
            text = presentation.projectTitle,
            style = MaterialTheme.typography.bodyLarge,
            color = TiduanSemanticColor.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
          )
          // The status color follows the localized status label.
          val statusContainerColor = when (presentation.statusText) {
            // Any status text that matches neither label, such as another status or a label from a
            // different locale, falls back to the secondary color.
            stringResource(R.string.team_tasks_status_active) -> TiduanSemanticColor.highlight
            stringResource(R.string.team_tasks_status_pending_start) -> TiduanSemanticColor.warning
            else -> TiduanSemanticColor.textSecondary
          }

          Text(
            text = presentation.statusText,
            style = MaterialTheme.typography.labelMedium,
            color = statusContainerColor,
          )
        }
        presentation.currentUserCompletionText?.let {
          Text(
            text = it,
            style = MaterialTheme.typography.labelMedium,
            color = TiduanSemanticColor.textSecondary,
            maxLines = 1,
          )
        }
      }

      Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        presentation.remarkText?.let { remark ->
          Text(
            text = remark,
            style = MaterialTheme.typography.bodyMedium,
            color = TiduanSemanticColor.textSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
        }

        Text(
          text = presentation.dateRangeText,
          style = MaterialTheme.typography.bodySmall,
          color = TiduanSemanticColor.textSecondary,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }

      Text(
        text = presentation.sourceText,
        style = MaterialTheme.typography.bodySmall,
        color = TiduanSemanticColor.textSecondary,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    }

    // The action column is left out entirely when there is nothing to show, so no empty column or
    // spacing takes width from the text.
    if (showActions && (onIconAction != null || onDelete != null)) {
      Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.End,
      ) {
        onIconAction?.let { action ->
          IconButton(
            onClick = action,
            enabled = !isDeleting,
          ) {
            Icon(
              imageVector = Icons.Rounded.Refresh,
              contentDescription = null,
            )
          }
        }
        // While deleting, the button stays visible but disabled, and its label shows the deleting
        // text.
        if (onDelete != null) {
          TextButton(
            onClick = onDelete,
            enabled = !isDeleting,
          ) {
            Text(
              text = if (isDeleting) {
                stringResource(R.string.team_tasks_deleting)
              } else {
                stringResource(R.string.team_tasks_delete)
              },
              color = TiduanSemanticColor.error,
            )
          }
        }
      }
    }
  }
}
