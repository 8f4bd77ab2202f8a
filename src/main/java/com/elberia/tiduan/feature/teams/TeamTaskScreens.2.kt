package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanActionButtonVariant
import com.elberia.tiduan.core.design.TiduanCenteredDialogCancelButton
import com.elberia.tiduan.core.design.TiduanConfirmationDialog
import com.elberia.tiduan.core.design.TiduanNavigationBackButton
import com.elberia.tiduan.core.design.TiduanSecondaryButton
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.design.TiduanTopNavigationBar
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskStatus
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView

// Task list screen of the teams feature: its delete confirmation, its delete error dialog,
// the status tabs and the lazy list of tasks.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TeamTaskListScreen(
    currentUserId: String,
    team: TeamView,
    uiState: TeamTaskListUiState,
    onBack: () -> Unit,
    onClearDeleteError: () -> Unit,
    onDeleteTask: (TiduanCheckInTaskView) -> Unit,
    onEditTask: (TiduanCheckInTaskView) -> Unit,
    onLoadMore: () -> Unit,
    onRefresh: () -> Unit,
    onSelectStatus: (com.elberia.tiduan.core.tiduan.TiduanCheckInTaskStatus) -> Unit,
    onSelectTask: (TiduanCheckInTaskView) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the task id survives recreation; the task itself is looked up in the current list, so
    // if a refresh or deletion drops it, selectedTask becomes null and the confirmation closes by
    // itself.
    var selectedTaskId by rememberSaveable { mutableStateOf<String?>(null) }
    val selectedTask = selectedTaskId?.let { taskId ->
        uiState.tasks.firstOrNull { it.id == taskId }
    }
    if (selectedTask != null) {
        TiduanConfirmationDialog(
            title = stringResource(R.string.team_tasks_delete_confirm_title),
            message = stringResource(R.string.team_tasks_delete_confirm_message),
            confirmText = stringResource(R.string.team_tasks_delete),
            onConfirm = remember(onDeleteTask, selectedTask) {
                {
                    // Selection is cleared before the delete starts, so the confirmation closes at
                    // once. A failure comes back through deleteErrorMessage and its own dialog.
                    selectedTaskId = null
                    onDeleteTask(selectedTask)
                }
            },
            onDismiss = remember(uiState) {
                {
                    // Back presses and outside taps are ignored while a delete runs. The lambda is
                    // keyed on uiState so it reads the current isDeleting, not a stale one.
                    if (!uiState.isDeleting) {
                        selectedTaskId = null
                    }
                }
            },
            cancelText = stringResource(R.string.team_info_cancel),
            confirmEnabled = !uiState.isDeleting,
            dismissEnabled = !uiState.isDeleting,
            confirmVariant = TiduanActionButtonVariant.Destructive,
        )
    }
    // This dialog stays until onClearDeleteError clears the message in the state. Both dismiss
    // paths call it.
    if (uiState.deleteErrorMessage != null) {
        AlertDialog(
            onDismissRequest = onClearDeleteError,
            confirmButton = {
                TiduanCenteredDialogCancelButton(
                    text = stringResource(R.string.team_info_cancel),
                    onClick = onClearDeleteError,
                )
            },
            title = { Text(stringResource(R.string.team_tasks_delete)) },
            text = { Text(uiState.deleteErrorMessage) },
        )
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        TiduanTopNavigationBar(
            title = stringResource(R.string.team_tasks_all),
            navigationIcon = {
                TiduanNavigationBackButton(onClick = onBack)
            },
        )
        // The indicator follows isLoading, so it shows for any load, not only pull gestures.
        // weight(1f) gives it all the height left below the top bar.
        PullToRefreshBox(
            isRefreshing = uiState.isLoading,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            // Tab order is the index mapping for TeamListTabs: 0 is active, 1 is ended.
            val tabs = listOf(
                TiduanCheckInTaskStatus.active,
                TiduanCheckInTaskStatus.ended,
            )
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    text = team.name,
                    color = TiduanSemanticColor.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // If selectedStatus is in neither tab, indexOf gives -1 and the first tab is
                // highlighted. onSelect maps the index back through the same list.
                TeamListTabs(
                    labels = tabs.map { status ->
                        stringResource(
                            if (status == TiduanCheckInTaskStatus.active) {
                                R.string.team_tasks_status_active
                            } else {
                                R.string.team_tasks_status_ended
                            },
                        )
                    },
                    selectedIndex = tabs.indexOf(uiState.selectedStatus).coerceAtLeast(0),
                    onSelect = remember(onSelectStatus) {
                        { index: Int -> onSelectStatus(tabs[index]) }
                    },
                )
                // The total is hidden during loading, so a stale count is not shown while the list
                // is being replaced.
                if (!uiState.isLoading && uiState.total > 0) {
                    Text(
                        text = stringResource(R.string.team_tasks_total, uiState.total),
                        color = TiduanSemanticColor.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                when {
                    // The full-area loading and error states apply only while no tasks are shown.
                    // Once the list has rows, loading shows only through the pull-to-refresh
                    // indicator and errors become a list header.
                    uiState.isLoading &&
                        uiState.tasks.isEmpty() -> PreviewLoadingState(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                    )
                    uiState.errorMessage != null &&
                        uiState.tasks.isEmpty() -> PreviewErrorState(
                        uiState.errorMessage,
                        onRefresh,
                        Modifier.fillMaxWidth().weight(1f),
                    )
                    // Checked after loading and error, so an empty list that failed to load shows
                    // the error rather than the empty message.
                    uiState.isEmpty -> PreviewEmptyState(
                        message = stringResource(
                            if (uiState.selectedStatus == TiduanCheckInTaskStatus.active) {
                                R.string.team_tasks_empty_active
                            } else {
                                R.string.team_tasks_empty_ended
                            },
                        ),
                        modifier = Modifier.fillMaxWidth().weight(1f),
                    )
                    else -> LazyColumn(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        contentPadding = PaddingValues(bottom = 0.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        content = remember<LazyListScope.() -> Unit>(
                            uiState,
                            onRefresh,
                            team,
                            currentUserId,
                            onEditTask,
                            onSelectTask,
                            onLoadMore,
                        ) {
                            {
                                // Keeps already loaded tasks visible when a later refresh or page
                                // load fails, and offers a retry above them.
                                val errorMessage = uiState.errorMessage
                                if (errorMessage != null) {
                                    item {
                                        PreviewErrorState(
                                            message = errorMessage,
                                            onRetry = onRefresh,
                                        )
                                    }
                                }
                                // Keying by id keeps each row's state across reloads and pages.
                                // Ids must be unique within tasks, since LazyColumn rejects
                                // duplicate keys.
                                items(
                                    items = uiState.tasks,
                                    key = { it.id },
                                    itemContent = teamTaskListItemContent(
                                        uiState,
                                        team,
                                        currentUserId,
                                        { taskId -> selectedTaskId = taskId },
                                        onEditTask,
                                        onSelectTask,
                                    ),
                                )
                                // The button stays disabled while loading so repeated taps cannot
                                // request the same page twice.
                                if (uiState.canLoadMore) {
                                    item {
                                        TiduanSecondaryButton(
                                            text = stringResource(R.string.team_tasks_load_more),
                                            onClick = onLoadMore,
                                            modifier = Modifier.fillMaxWidth(),
                                            enabled = !uiState.isLoading,
                                        )
                                    }
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}
