/*
 * Compose screens for a team's check-in tasks: a preview card for a team page, a paged task list
 * with status tabs and delete dialogs, and a task detail screen backed by TeamTaskDetailViewModel.
 * Screen state comes in as UI state objects, and user actions leave through callback parameters.
 * The only exception is the detail screen, which calls its view model directly. Every screen draws
 * tasks through TeamTaskRow, which turns a task into a TeamTaskHistoryRowPresentation and hands it
 * to TeamTaskRowContent. The list screen keeps the id of the task chosen for deletion in a
 * saveable state that it also passes to the list items. The detail screen loads its task in an
 * effect and shows initialTask until the loaded task with the same id arrives.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanActionButtonVariant
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanCenteredDialogCancelButton
import com.elberia.tiduan.core.design.TiduanConfirmationDialog
import com.elberia.tiduan.core.design.TiduanErrorCard
import com.elberia.tiduan.core.design.TiduanLoadingCard
import com.elberia.tiduan.core.design.TiduanNavigationBackButton
import com.elberia.tiduan.core.design.TiduanSecondaryButton
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.design.TiduanTopNavigationBar
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.canManageCheckInItem
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskRecordSummaryView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskScoreStatisticsView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskSource
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskStatus
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView
import com.elberia.tiduan.core.tiduan.TiduanEntitlementView

// Team task preview card: a short list of task rows and a link that opens all tasks.
@Composable
internal fun TeamTaskPreviewSection(
    currentUserId: String,
    team: TeamView,
    uiState: TeamTaskPreviewUiState,
    onEditTask: (TiduanCheckInTaskView) -> Unit,
    onOpenAllTasks: () -> Unit,
    onRefresh: () -> Unit,
    onSelectTask: (TiduanCheckInTaskView) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The card holds both the state content and the "all tasks" link, so the link shows in every
    // state, including loading, error and empty.
    TiduanCard(modifier = modifier.fillMaxWidth()) {
        when {
            // The full loading card appears only while no tasks are held yet, so a reload that
            // already has tasks keeps the rows on screen.
            uiState.isLoading && uiState.tasks.isEmpty() -> PreviewLoadingState()

            // An error replaces the rows even when tasks are present. The list screen differs: it
            // shows a full error only when its task list is empty.
            uiState.errorMessage != null -> PreviewErrorState(
                uiState.errorMessage,
                onRefresh,
            )

            // The empty check comes after the error check, so an error message wins over the empty
            // text.
            uiState.isEmpty -> PreviewEmptyState()

            else -> uiState.tasks.forEach { task ->
                val canManage = team.canManageCheckInItem(currentUserId, task.creator.id)
                // Preview rows have no card and no delete action. onDelete keeps its null default
                // and isDeleting is fixed at false, so a manager sees at most the edit icon.
                TeamTaskRow(
                    canManage = canManage,
                    currentUserId = currentUserId,
                    onEdit = if (canManage) {
                        { onEditTask(task) }
                    } else {
                        // A null onEdit is what hides the edit icon in TeamTaskRowContent for
                        // users who cannot manage the task.
                        null
                    },
                    isDeleting = false,
                    task = task,
                    onClick = { onSelectTask(task) },
                    usesCard = false,
                )
            }
        }

        // This link is the only way from the preview to the full task list.
        TeamTaskPreviewLink(
            text = stringResource(R.string.team_tasks_all),
            onClick = onOpenAllTasks,
        )
    }
}

/**
 * A full-width clickable row. The text takes the remaining width and ellipsizes, so the arrow
 * always stays at the right edge.
 */
@Composable
private fun TeamTaskPreviewLink(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = TiduanSemanticColor.highlight,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The arrow is decorative and has no content description; the row's text carries the
        // meaning.
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = TiduanSemanticColor.highlight,
        )
    }
}

// Task list screen of the teams feature: its delete confirmation, its delete error dialog,
// the status tabs and the lazy list of tasks.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TeamTaskListScreen(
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
    // Only the task id is saved, so it survives recreation through rememberSaveable. The same
    // state object also goes to TeamTaskListItemContent, which is how list items reach the
    // confirmation dialog.
    val deletionTarget = rememberSaveable { mutableStateOf<String?>(null) }
    // selectedTaskId reads and writes the same state that deletionTarget holds.
    var selectedTaskId by deletionTarget
    // The id is resolved against the current page of tasks. If the task is no longer in
    // uiState.tasks, selectedTask is null and the dialog is not drawn, even though the id is still
    // stored.
    val selectedTask = selectedTaskId?.let { taskId ->
        uiState.tasks.firstOrNull { it.id == taskId }
    }
    // The confirmation dialog shows only while the stored id matches a loaded task.
    if (selectedTask != null) {
        TiduanConfirmationDialog(
            title = stringResource(R.string.team_tasks_delete_confirm_title),
            message = stringResource(R.string.team_tasks_delete_confirm_message),
            confirmText = stringResource(R.string.team_tasks_delete),
            onConfirm = remember(onDeleteTask, selectedTask) {
                {
                    // Clearing the id first closes the dialog on the next recomposition. Any
                    // failure of the delete call comes back later through deleteErrorMessage, not
                    // through this dialog.
                    selectedTaskId = null
                    onDeleteTask(selectedTask)
                }
            },
            onDismiss = remember(uiState) {
                {
                    // Dismissal is ignored while a delete is running. The lambda is remembered
                    // with uiState as its key, so it always checks the latest isDeleting.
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
    // The error dialog stays until deleteErrorMessage becomes null. Both the outside dismiss and
    // the button call onClearDeleteError, so that callback is expected to clear the message.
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
        // The pull indicator follows uiState.isLoading. It therefore spins for any load that sets
        // that flag, including one started by the load more button. The weight lets the box fill
        // the height under the top bar.
        PullToRefreshBox(
            isRefreshing = uiState.isLoading,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            // The order of this list defines the tab indexes: index 0 is active and 1 is ended.
            // The unknown status has no tab.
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
                    onSelectIndex = remember(onSelectStatus) {
                        { index: Int -> onSelectStatus(tabs[index]) }
                    },
                )
                // The total count is hidden while loading and when it is 0.
                if (!uiState.isLoading && uiState.total > 0) {
                    Text(
                        text = stringResource(R.string.team_tasks_total, uiState.total),
                        color = TiduanSemanticColor.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                when {
                    // Like the preview, a full-height loading card appears only when nothing is
                    // loaded yet. With tasks present, the list stays and only the pull indicator
                    // spins.
                    uiState.isLoading &&
                        uiState.tasks.isEmpty() -> PreviewLoadingState(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                    )
                    // A full-height error appears only when no tasks are loaded. Otherwise the
                    // error is drawn as the first list item further down.
                    uiState.errorMessage != null &&
                        uiState.tasks.isEmpty() -> PreviewErrorState(
                        uiState.errorMessage,
                        onRefresh,
                        Modifier.fillMaxWidth().weight(1f),
                    )
                    // Any status other than active gets the "ended" empty text.
                    uiState.isEmpty -> PreviewEmptyState(
                        text = stringResource(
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
                                // The error is copied to a local so the item lambda uses a
                                // smart-cast non-null value. It sits above the rows so the loaded
                                // tasks stay visible under it.
                                val errorMessage = uiState.errorMessage
                                if (errorMessage != null) {
                                    item {
                                        PreviewErrorState(
                                            errorMessage = errorMessage,
                                            onRefresh = onRefresh,
                                        )
                                    }
                                }
                                // Builds the per-index row content. It receives deletionTarget,
                                // the same state that decides whether the confirmation dialog
                                // above is shown.
                                val itemContent = TeamTaskListItemContent(
                                    uiState.tasks,
                                    team,
                                    currentUserId,
                                    uiState,
                                    deletionTarget,
                                    onEditTask,
                                    onSelectTask,
                                )
                                // Rows are keyed by task id so item state follows the task when
                                // the list changes. LazyColumn requires unique keys, so two tasks
                                // with the same id would make it throw.
                                items(
                                    count = uiState.tasks.size,
                                    key = { uiState.tasks[it].id },
                                ) { index -> itemContent(this, index) }
                                // The load more button is the last item when canLoadMore is true.
                                // It is disabled while loading so a second request is not started
                                // during the first.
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

/**
 * Shows one task with a "complete" action, the submit availability, score statistics, completed
 * members and related records. Data comes from TeamTaskDetailViewModel, and the screen falls back
 * to initialTask until the loaded task matches it.
 */
@Composable
fun TeamTaskDetailScreen(
    currentUserId: String,
    team: TeamView,
    initialTask: TiduanCheckInTaskView,
    teamEntitlement: TiduanEntitlementView?,
    onBack: () -> Unit,
    onEditTask: (TiduanCheckInTaskView) -> Unit,
    onOpenTeamMembership: () -> Unit,
    onTaskUpdated: (TiduanCheckInTaskView) -> Unit,
    modifier: Modifier = Modifier,
    onRecordTask: (TiduanCheckInTaskView) -> Unit = {},
    viewModel: TeamTaskDetailViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below started, so the
    // state is refreshed again when the screen returns.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The loaded task is only shown once it belongs to the requested task.
    val task = state.task?.takeIf { it.id == initialTask.id } ?: initialTask
    // The presentation is rebuilt from whichever task is current. Until the load finishes it comes
    // from initialTask.
    val presentation = team.taskDetachedDetailPresentation(task = task)
    // Edit rights depend on the team and the task creator's id, checked against the current user.
    val canManage = team.canManageCheckInItem(currentUserId, task.creator.id)
    val statistics = state.statistics
    val statisticsErrorMessage = state.statisticsErrorMessage

    // The load is restarted when the task id, its updatedAt or the user changes. For example, an
    // edited task passed back in with a newer updatedAt triggers a fresh load.
    LaunchedEffect(
        initialTask.id,
        initialTask.updatedAt,
        currentUserId,
    ) {
        viewModel.load(
            initialTask.id,
            currentUserId,
            true,
        )
    }

    // A completion is delivered once. The updated task goes to the caller, then consumeCompletion
    // clears it, so the effect does not fire again for the same result.
    LaunchedEffect(state.completion) {
        state.completion?.let { result ->
            onTaskUpdated(result.task)
            viewModel.consumeCompletion()
        }
    }

    // A task that needs media evidence is checked in to by recording; any other by the dialog.
    if (state.isSubmitDialogVisible) {
        // The submit dialog's state is built from the detail state and the current task.
        // Submitting here always goes through submitNoMedia.
        TeamCheckInTaskSubmitDialog(
            uiState = TeamCheckInTaskTabUiState(
                isSubmitting = state.isSubmitting,
                submitDraft = state.submitDraft,
                submitErrorMessage = state.submitErrorMessage,
                task = task,
            ),
            onDismiss = viewModel::dismissSubmitDialog,
            onMatchScoreAgainstChange = viewModel::updateSubmitMatchScoreAgainst,
            onMatchScoreForChange = viewModel::updateSubmitMatchScoreFor,
            onResultValueChange = viewModel::updateSubmitResultValue,
            onNoteChange = viewModel::updateSubmitNote,
            onSubmit = viewModel::submitNoMedia,
        )
        // Returning early means the detail list is not composed at all while the submit dialog is
        // open.
        return
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            TiduanTopNavigationBar(
                title = presentation.projectTitle,
                navigationIcon = {
                    TiduanNavigationBackButton(onClick = onBack)
                },
                actions = {
                    TextButton(
                        onClick = {
                            if (state.submitAvailability.reason == TeamTaskSubmitDisabledReason.mediaRequired) {
                                onRecordTask(task)
                            } else {
                                viewModel.showSubmitDialog()
                            }
                        },
                        enabled = !state.isTaskLoading && !state.isSubmitting,
                    ) {
                        Text(text = stringResource(R.string.team_tasks_detail_complete))
                    }
                },
            )
        }
        // A task load error is inserted above the summary. Its retry button calls the view model's
        // refresh.
        state.taskErrorMessage?.let { message ->
            teamTaskDetailErrorItem(message, viewModel)
        }
        item {
            // The arguments are positional, so their order must match the parameter order of
            // TeamTaskDetailSummaryItem.
            TeamTaskDetailSummaryItem(
                teamEntitlement,
                team,
                canManage,
                statisticsErrorMessage,
                onEditTask,
                task,
                onOpenTeamMembership,
                statistics,
                state,
            )
        }
        item {
            TiduanCard(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = stringResource(R.string.team_tasks_detail_members_progress_title),
                    color = TiduanSemanticColor.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Each completed participant gets a row with the completed label and no record, so
                // no record line is drawn under it.
                if (presentation.completedParticipants.isEmpty()) {
                    Text(
                        text = stringResource(R.string.team_tasks_detail_members_progress_empty),
                        color = TiduanSemanticColor.textSecondary,
                    )
                } else {
                    presentation.completedParticipants.forEach { participant ->
                        TeamTaskParticipantRow(
                            participant.displayName,
                            stringResource(R.string.team_tasks_member_status_completed),
                            null,
                        )
                    }
                }
            }
        }
        item {
            TiduanCard(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = stringResource(R.string.team_tasks_detail_related_records_title),
                    color = TiduanSemanticColor.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Related records come from the presentation, and each one is drawn by
                // TeamTaskDetachedRecordRow.
                if (presentation.recordRows.isEmpty()) {
                    Text(
                        text = stringResource(R.string.team_tasks_detail_related_records_empty),
                        color = TiduanSemanticColor.textSecondary,
                    )
                } else {
                    presentation.recordRows.forEach { record ->
                        TeamTaskDetachedRecordRow(record)
                    }
                }
            }
        }
    }
}

/**
 * Adds one list item with the error card. The retry lambda is remembered with the view model as
 * its key, so the same lambda is reused across recompositions.
 */
private fun LazyListScope.teamTaskDetailErrorItem(
    message: String,
    model: TeamTaskDetailViewModel,
) {
    item {
        val onRetry = remember(model) { { model.refresh() } }
        PreviewErrorState(
            errorMessage = message,
            onRefresh = onRetry,
        )
    }
}

/**
 * Works out the inputs for the statistics card. These are the loading flag, the VIP lock from the
 * entitlement and team id, a team type label, and a stable click lambda.
 */
@Composable
private fun LazyItemScope.teamTaskDetailStatisticsItem(
    task: TiduanCheckInTaskView,
    statistics: TiduanCheckInTaskScoreStatisticsView?,
    uiState: State<TeamTaskDetailUiState>,
    team: TeamView,
    showsStatistics: Boolean,
    entitlement: TiduanEntitlementView?,
    onStatisticsClick: () -> Unit,
    onTaskClick: (TiduanCheckInTaskView) -> Unit,
    subtitle: String,
) {
    // Reading value from the State object subscribes this composable to the latest detail state
    // handed down by rememberUpdatedState.
    val isStatisticsLoading = uiState.value.isStatisticsLoading
    val statisticsLocked = tiduanTeamTaskStatisticsLocked(entitlement, team.id)
    val teamTypeLabel = stringResource(
        if (team.teamType == TeamType.class_) {
            R.string.team_create_join_type_class
        } else {
            R.string.team_create_join_type_team
        },
    )
    val openTaskDetail = remember(onTaskClick, task) { { onTaskClick(task) } }
    // The arguments are positional and must follow the card's parameter order: showsStatistics,
    // isLoading, isLocked, subtitle, onOpenTask, onUnlock, task, teamTypeLabel, statistics.
    TeamTaskScoreStatisticsCard(
        showsStatistics,
        isStatisticsLoading,
        statisticsLocked,
        subtitle,
        openTaskDetail,
        onStatisticsClick,
        task,
        teamTypeLabel,
        statistics,
    )
}

/**
 * Turns a task into its row presentation, using localized strings and today's Shanghai date. It
 * then draws that presentation either inside a card or inside a plain padded box.
 */
@Composable
internal fun TeamTaskRow(
    canManage: Boolean = false,
    currentUserId: String,
    isDeleting: Boolean = false,
    modifier: Modifier = Modifier,
    onDelete: (() -> Unit)? = null,
    onEdit: (() -> Unit)? = null,
    showsCurrentUserCompletion: Boolean = true,
    task: TiduanCheckInTaskView,
    onClick: () -> Unit,
    usesCard: Boolean = true,
) {
    // The date is read on every composition, so a row recomposed after midnight Shanghai time uses
    // the new day.
    val presentation = task.taskHistoryRowPresentation(
        currentUserId = currentUserId,
        today = currentShanghaiHistoryRowDateString(),
        showsCurrentUserCompletion = showsCurrentUserCompletion,
        strings = TeamTaskHistoryRowStrings(
            pendingStartStatus = stringResource(R.string.team_tasks_status_pending_start),
            activeStatus = stringResource(R.string.team_tasks_status_active),
            endedStatus = stringResource(R.string.team_tasks_status_ended),
            planSource = stringResource(R.string.team_tasks_source_plan_generated),
            creatorPrefix = stringResource(R.string.team_tasks_source_creator_prefix),
            currentUserNotParticipating = stringResource(R.string.team_tasks_my_status_not_participating_self),
            currentUserPending = stringResource(R.string.team_tasks_my_status_missed),
            currentUserCompleted = stringResource(R.string.team_tasks_my_status_completed),
        ),
    )

    // Both branches pass identical arguments to TeamTaskRowContent; only the wrapper and padding
    // differ.
    if (usesCard) {
        TiduanCard(
            modifier = modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
        ) {
            TeamTaskRowContent(
                presentation = presentation,
                onClick = onClick,
                showActions = canManage,
                isDeleting = isDeleting,
                onIconAction = onEdit,
                onDelete = onDelete,
            )
        }
    } else {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
        ) {
            TeamTaskRowContent(
                presentation = presentation,
                onClick = onClick,
                showActions = canManage,
                isDeleting = isDeleting,
                onIconAction = onEdit,
                onDelete = onDelete,
            )
        }
    }
}

/**
 * Draws the body of one team task row: its title, status and completion,
 * its notes and dates, and the optional action buttons.
 */
@Composable
private fun TeamTaskRowContent(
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
    // The body column takes all width the actions leave. Its click is turned off while a delete
    // runs, so the row cannot open during deletion.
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
        // The title takes the remaining width and ellipsizes, so the status label always stays
        // visible.
        Row(
          modifier = Modifier.weight(1f),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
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
            // Any label that matches neither string, the ended label included, falls through to
            // textSecondary.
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
        // The completion text is drawn only when the presentation gives a non-null value.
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
        // A null remark leaves only the date range in this group.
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

    // The action column needs both manage rights and at least one callback. For example, the
    // preview passes canManage true with only onEdit, so one icon shows.
    if (showActions && (onIconAction != null || onDelete != null)) {
      Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.End,
      ) {
        // The edit icon is turned off during a delete, so it cannot run while the task is being
        // removed.
        onIconAction?.let { action ->
          IconButton(
            onClick = action,
            enabled = !isDeleting,
          ) {
            Icon(
              imageVector = Icons.Rounded.Edit,
              contentDescription = "编辑",
            )
          }
        }
        // During a delete the button is disabled and its label switches to the deleting text.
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

/**
 * Used by both the preview and the list screen. The modifier parameter lets the list screen give
 * it a weight.
 */
@Composable
private fun PreviewLoadingState(modifier: Modifier = Modifier) {
    TiduanLoadingCard(
        text = stringResource(R.string.team_tasks_loading),
        modifier = modifier.fillMaxWidth(),
    )
}

/**
 * The default text is the active-empty message. The preview relies on it, while the list screen
 * passes a text that depends on the selected status.
 */
@Composable
private fun PreviewEmptyState(
    text: String = stringResource(R.string.team_tasks_empty_active),
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = TiduanSemanticColor.textSecondary,
        )
    }
}

/**
 * Error card whose retry button calls the caller's refresh. It is used as a full state, as a list
 * item, and on the detail screen.
 */
@Composable
private fun PreviewErrorState(
    errorMessage: String,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    TiduanErrorCard(
        message = errorMessage,
        actionText = stringResource(R.string.team_check_in_retry),
        onAction = onRefresh,
        modifier = modifier.fillMaxWidth(),
    )
}

// Label on the left, value on the right; each takes half the row width.
@Composable
private fun TeamTaskInfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = TiduanSemanticColor.textSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The value may wrap to two lines while the label stays on one.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = TiduanSemanticColor.textPrimary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Shows a member's name and status, and adds a record line only when a record summary is given.
 */
@Composable
private fun TeamTaskParticipantRow(
    displayName: String,
    statusText: String,
    record: com.elberia.tiduan.core.tiduan.TiduanCheckInTaskRecordSummaryView?
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = displayName,
            style = MaterialTheme.typography.bodyLarge,
            color = TiduanSemanticColor.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = statusText,
            style = MaterialTheme.typography.bodyMedium,
            color = TiduanSemanticColor.textSecondary
        )
        if (record != null) {
            // The record text is the value with its unit, or the generic submitted text when there
            // is no value.
            val statusRecord = teamTaskRecordSummaryText(
                summary = record,
                submittedText = stringResource(R.string.team_tasks_member_record_submitted)
            )
            // recordedAt is put into the string resource exactly as stored, with no formatting.
            val recordLabel = stringResource(
                R.string.team_tasks_member_record_summary,
                statusRecord,
                record.recordedAt
            )
            Text(
                text = recordLabel,
                style = MaterialTheme.typography.bodySmall,
                color = TiduanSemanticColor.highlight
            )
        }
    }
}

/**
 * Draws one related record: name, summary and a timestamp formatted by
 * formatDetachedTaskRecordTimestamp.
 */
@Composable
private fun TeamTaskDetachedRecordRow(
    presentation: TeamTaskDetachedDetailRecordRowPresentation
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = presentation.displayName,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = presentation.summaryText,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = formatDetachedTaskRecordTimestamp(presentation.recordedAt),
            style = MaterialTheme.typography.bodySmall,
            color = TiduanSemanticColor.textSecondary
        )
    }
}

// Shows the recorded value with its unit when present; falls back to the generic "submitted" text.
private fun teamTaskRecordSummaryText(
    summary: TiduanCheckInTaskRecordSummaryView,
    submittedText: String
): String {
    // A null or blank value returns the submitted text straight away. For example, a value of
    // "12.5" with unit "km" gives "12.5 km".
    val value = summary.resultValueDisplay
        ?.takeIf(String::isNotBlank)
        ?: return submittedText
    // A null or blank unit returns the value alone, so "12.5" with no unit stays "12.5".
    val unit = summary.resultDisplayUnitCode
        ?.takeIf(String::isNotBlank)
        ?: return value
    return "$value $unit"
}

private fun TiduanCheckInTaskSource.labelRes(): Int = when (this) {
    // The unknown source shares the manual label.
    TiduanCheckInTaskSource.manual -> R.string.team_tasks_source_manual
    TiduanCheckInTaskSource.plan -> R.string.team_tasks_source_plan
    TiduanCheckInTaskSource.unknown -> R.string.team_tasks_source_manual
}

// Unknown statuses are labelled as ended.
private fun TiduanCheckInTaskStatus.labelRes(): Int = when (this) {
    TiduanCheckInTaskStatus.active -> R.string.team_tasks_status_active
    TiduanCheckInTaskStatus.ended -> R.string.team_tasks_status_ended
    TiduanCheckInTaskStatus.unknown -> R.string.team_tasks_status_ended
}

/**
 * The task's own row with the edit action for managers, whether the current user can check in, and
 * the score statistics (locked without team VIP).
 */
@Composable
private fun LazyItemScope.TeamTaskDetailSummaryItem(
    teamEntitlement: TiduanEntitlementView?,
    team: TeamView,
    canManage: Boolean,
    statisticsErrorMessage: String?,
    onEditTask: (TiduanCheckInTaskView) -> Unit,
    task: TiduanCheckInTaskView,
    onOpenTeamMembership: () -> Unit,
    statistics: TiduanCheckInTaskScoreStatisticsView?,
    state: TeamTaskDetailUiState,
) {
    // The current state is wrapped in State so the statistics item can read the latest value
    // through uiState.value.
    val uiState = rememberUpdatedState(state)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The detail row has an empty click handler, so tapping it does nothing. Only the edit
        // icon acts, and only for managers.
        TeamTaskRow(
            canManage = canManage,
            currentUserId = state.currentUserId.orEmpty(),
            onEdit = if (canManage) {
                { onEditTask(task) }
            } else {
                null
            },
            task = task,
            onClick = {},
        )
        val availability = state.submitAvailability
        Text(
            text = stringResource(
                when (availability.reason) {
                    // A null reason means the user can submit. Every disabled reason has its own
                    // message.
                    null -> R.string.team_tasks_submit_ready
                    TeamTaskSubmitDisabledReason.loading -> R.string.team_tasks_submit_disabled_loading
                    TeamTaskSubmitDisabledReason.ended -> R.string.team_tasks_submit_disabled_ended
                    TeamTaskSubmitDisabledReason.notParticipant -> R.string.team_tasks_submit_disabled_not_participant
                    TeamTaskSubmitDisabledReason.completed -> R.string.team_tasks_submit_disabled_completed
                    TeamTaskSubmitDisabledReason.mediaRequired -> R.string.team_tasks_submit_disabled_media_required
                },
            ),
            color = TiduanSemanticColor.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Statistics are shown only for tasks that need a result value. Tapping the card edits the
        // task only for managers. The subtitle is built from the start date, the end date and
        // today's Shanghai date.
        teamTaskDetailStatisticsItem(
            task = task,
            statistics = statistics,
            uiState = uiState,
            team = team,
            showsStatistics = teamTaskRequiresResultValue(task),
            entitlement = teamEntitlement,
            onStatisticsClick = onOpenTeamMembership,
            onTaskClick = { if (canManage) onEditTask(it) },
            subtitle = teamTaskScoreStatisticsPeriodText(task.startDate, task.endDate, currentShanghaiHistoryRowDateString()),
        )
        // A statistics error is shown under the card rather than replacing it.
        statisticsErrorMessage?.let { message ->
            Text(
                text = message,
                color = TiduanSemanticColor.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Score statistics of one task: completion, the average lines and the best member. Without team
 * VIP only the unlock action shows.
 */
@Composable
private fun TeamTaskScoreStatisticsCard(
    showsStatistics: Boolean,
    isLoading: Boolean,
    isLocked: Boolean,
    subtitle: String,
    onOpenTask: () -> Unit,
    onUnlock: () -> Unit,
    task: TiduanCheckInTaskView,
    teamTypeLabel: String,
    statistics: TiduanCheckInTaskScoreStatisticsView?,
) {
    // Nothing is drawn, not even the card, when statistics don't apply to this task.
    if (!showsStatistics) return
    // The whole card is clickable in every state, including when it is locked.
    TiduanCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenTask)) {
        Text(
            text = "成绩统计",
            color = TiduanSemanticColor.textPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = "${task.project.name} · $subtitle",
            color = TiduanSemanticColor.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        // The lock is checked first, so loaded statistics stay hidden while the team has no VIP
        // access.
        when {
            isLocked -> TiduanSecondaryButton(
                text = "开通${teamTypeLabel} VIP 查看成绩统计",
                onClick = onUnlock,
                modifier = Modifier.fillMaxWidth(),
            )
            // The loading text appears only when there are no earlier statistics. A reload keeps
            // the old figures on screen.
            isLoading && statistics == null -> Text(
                text = stringResource(R.string.team_tasks_loading),
                color = TiduanSemanticColor.textSecondary,
            )
            // When the card is neither locked nor loading and statistics is null, only the title
            // and subtitle are shown.
            statistics != null -> {
                // The result is multiplied by 100 and cut down with toInt below. For example,
                // 0.666 shows as 66.
                val percentage = teamTaskScoreCompletionPercentage(
                    statistics.summary.scoredParticipantCount,
                    statistics.summary.participantCount,
                )
                Text(
                    text = "已完成 ${statistics.summary.scoredParticipantCount}/${statistics.summary.participantCount}（${(percentage * 100).toInt()}%）",
                    color = TiduanSemanticColor.textPrimary,
                )
                // Each average line gets a label from its scope and a formatted value.
                teamTaskScoreAverageLinesForDisplay(statistics).forEach { line ->
                    Text(
                        text = "${teamTaskScoreAverageDisplayLabel(line.scope)}：${teamTaskScoreAverageDisplayValue(line)}",
                        color = TiduanSemanticColor.textSecondary,
                    )
                }
                // The best member is looked up by participant id. If no member matches, no best
                // line is shown. A null score leaves only the name.
                val bestId = bestTeamTaskScoreStatisticsMemberId(statistics)
                statistics.members.firstOrNull { it.participantId == bestId }?.let { best ->
                    Text(
                        text = "最佳：${best.user.name} ${best.score?.displayText.orEmpty()}",
                        color = TiduanSemanticColor.highlight,
                    )
                }
            }
        }
    }
}

