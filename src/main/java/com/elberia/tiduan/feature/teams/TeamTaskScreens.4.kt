package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskScoreStatisticsView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView
import com.elberia.tiduan.core.tiduan.TiduanEntitlementView

private fun LazyListScope.teamTaskDetailErrorItem(
    message: String,
    model: TeamTaskDetailViewModel,
) {
    item {
        // Remembering the bound reference keyed on model gives PreviewErrorState the same callback
        // on every recomposition, and a new one only when the model changes.
        val onRetry = remember(model) { model::retry }
        PreviewErrorState(
            message = message,
            onRetry = onRetry,
        )
    }
}

@Composable
private fun LazyItemScope.teamTaskDetailStatisticsItem(
    task: TiduanCheckInTaskView,
    statistics: TiduanCheckInTaskScoreStatisticsView?,
    uiState: State<TeamTaskDetailUiState>,
    team: TeamView,
    showsStatistics: Boolean,
    entitlement: TiduanEntitlementView,
    onStatisticsClick: () -> Unit,
    onTaskClick: (TiduanCheckInTaskView) -> Unit,
    subtitle: String,
) {
    // Taking State rather than its value makes this item read it, so only this item recomposes
    // when the loading flag changes.
    val isStatisticsLoading = uiState.value.isStatisticsLoading
    val statisticsLocked = tiduanTeamTaskStatisticsLocked(entitlement, team.id)
    // Only class_ gets the class label; every other team type falls back to the team label.
    val teamTypeLabel = stringResource(
        if (team.teamType == TeamType.class_) {
            R.string.team_create_join_type_class
        } else {
            R.string.team_create_join_type_team
        },
    )
    // Binds the task so the card gets a no-argument callback; the lambda is rebuilt only when
    // onTaskClick or task changes.
    val openTaskDetail = remember(onTaskClick, task) { { onTaskClick(task) } }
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
    // Strings are resolved here so the presentation helper works on plain text. The date string is
    // read again on every recomposition.
    val presentation = taskHistoryRowPresentation(
        task = task,
        currentUserId = currentUserId,
        today = currentShanghaiHistoryRowDateString(),
        showsCurrentUserCompletion = showsCurrentUserCompletion,
        strings = TeamTaskHistoryRowStrings(
            pendingStartText = stringResource(R.string.team_tasks_status_pending_start),
            activeText = stringResource(R.string.team_tasks_status_active),
            endedText = stringResource(R.string.team_tasks_status_ended),
            generatedSourceText = stringResource(R.string.team_tasks_source_plan_generated),
            creatorPrefix = stringResource(R.string.team_tasks_source_creator_prefix),
            notParticipatingFormat = stringResource(R.string.team_tasks_my_status_not_participating_self),
            missedText = stringResource(R.string.team_tasks_my_status_missed),
            completedText = stringResource(R.string.team_tasks_my_status_completed),
        ),
    )

    // Both branches render the same content, and the caller's modifier goes on the outer container
    // either way. The card adds 12dp horizontal and 10dp vertical padding, while the plain Box
    // adds only 4dp vertically.
    if (usesCard) {
        TiduanCard(
            modifier = modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
        ) {
            TeamTaskRowContent(
                presentation = presentation,
                onClick = onClick,
                canManage = canManage,
                isDeleting = isDeleting,
                onEdit = onEdit,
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
                canManage = canManage,
                isDeleting = isDeleting,
                onEdit = onEdit,
                onDelete = onDelete,
            )
        }
    }
}
