package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanNavigationBackButton
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.design.TiduanTopNavigationBar
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.canManageCheckInItem
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView
import com.elberia.tiduan.core.tiduan.TiduanEntitlementView

/**
 * Shows one team task: a top bar with the complete action, an optional error, a summary, completed
 * members and related records.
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
    viewModel: TeamTaskDetailViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The loaded task is only shown once it belongs to the requested task.
    val task = state.task?.takeIf { it.id == initialTask.id } ?: initialTask
    // Built from the displayed task, which is initialTask until the loaded copy with the same id
    // arrives.
    val presentation = taskDetachedDetailPresentation(team = team, task = task)
    // Manage rights follow the creator of the displayed task, so they can change once the loaded
    // copy replaces initialTask.
    val canManage = canManageCheckInItem(team, currentUserId, task.creator.id)
    val statistics = state.statistics
    val statisticsErrorMessage = state.statisticsErrorMessage

    // Keyed on updatedAt as well as the id, so a newer copy of the same task reloads it, and a
    // change of currentUserId reloads it for the new user.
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

    // Each completion is handed to onTaskUpdated before it is consumed, so the caller always
    // receives the completed task first.
    LaunchedEffect(state.completion) {
        state.completion?.let { result ->
            onTaskUpdated(result.task)
            viewModel.consumeCompletion()
        }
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
                        onClick = viewModel::complete,
                        enabled = !state.isTaskLoading && !state.isSubmitting,
                    ) {
                        Text(text = stringResource(R.string.team_tasks_detail_complete))
                    }
                },
            )
        }
        // The error item appears only while a task error message is set, between the top bar and
        // the summary.
        state.taskErrorMessage?.let { message ->
            item {
                TeamTaskDetailErrorItem(message, viewModel)
            }
        }
        item {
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
                if (presentation.completedParticipants.isEmpty()) {
                    Text(
                        text = stringResource(R.string.team_tasks_detail_members_progress_empty),
                        color = TiduanSemanticColor.textSecondary,
                    )
                } else {
                    // Only completed participants are listed, so every row carries the completed
                    // status and no third value.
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
