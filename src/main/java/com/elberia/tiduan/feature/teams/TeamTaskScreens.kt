package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.canManageCheckInItem
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView

// Team task preview card: a short list of task rows and a link that opens all tasks.
@Composable
fun TeamTaskPreviewSection(
    currentUserId: String,
    team: TeamView,
    uiState: TeamTaskPreviewUiState,
    onEditTask: (TiduanCheckInTaskView) -> Unit,
    onOpenAllTasks: () -> Unit,
    onRefresh: () -> Unit,
    onSelectTask: (TiduanCheckInTaskView) -> Unit,
    modifier: Modifier = Modifier,
) {
    TiduanCard(modifier = modifier.fillMaxWidth()) {
        when {
            // The spinner shows only when nothing has loaded yet; a reload with tasks already
            // present keeps the list on screen, and this branch wins over a pending error.
            uiState.isLoading && uiState.tasks.isEmpty() -> PreviewLoadingState()

            // An error hides any tasks already loaded.
            uiState.errorMessage != null -> PreviewErrorState(
                uiState.errorMessage,
                onRefresh,
            )

            uiState.isEmpty -> PreviewEmptyState()

            else -> uiState.tasks.forEach { task ->
                val canManage = canManageCheckInItem(team, currentUserId, task.creator.id)
                TeamTaskRow(
                    canManage = canManage,
                    currentUserId = currentUserId,
                    onEdit = if (canManage) {
                        { onEditTask(task) }
                    } else {
                        // Users who cannot manage the task get no edit action, so the row offers
                        // none.
                        null
                    },
                    isBusy = false,
                    task = task,
                    onClick = { onSelectTask(task) },
                    showDivider = false,
                )
            }
        }

        // The link sits outside the state switch, so all tasks stay reachable while loading, on
        // error or when empty.
        TeamTaskPreviewLink(
            text = stringResource(R.string.team_tasks_all),
            onClick = onOpenAllTasks,
        )
    }
}

@Composable
private fun TeamTaskPreviewLink(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clickable comes before padding, so the vertical padding is part of the tap area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight pushes the arrow to the end, and long text ellipsizes instead of wrapping.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = TiduanSemanticColor.highlight,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The label already names the action, so the arrow has no description.
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = TiduanSemanticColor.highlight,
        )
    }
}
