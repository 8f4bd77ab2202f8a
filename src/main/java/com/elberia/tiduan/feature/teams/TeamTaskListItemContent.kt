/*
 * Renders one row of a lazy task list. It picks the task by index, checks whether the current user
 * may manage it, and hands TeamTaskRow callbacks built from small callable classes.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.canManageCheckInItem
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView

/**
 * 团队任务面板列表项内容。
 */
internal class TeamTaskListItemContent(
    private val items: List<TiduanCheckInTaskView>,
    private val team: TeamView,
    private val currentUserId: String,
    private val uiState: TeamTaskListUiState,
    private val deletionTarget: MutableState<String?>,
    private val onEditTask: (TiduanCheckInTaskView) -> Unit,
    private val onSelectTask: (TiduanCheckInTaskView) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the index is outside items, so the lazy list's item count must match this
        // list.
        val task = items[index]
        // Whether the user may manage the task depends on the team and on the task's creator.
        val canManageTask =
            team.canManageCheckInItem(
                currentUserId = currentUserId,
                creatorUserId = task.creator.id,
            )
        // Delete and edit callbacks are null when the user cannot manage the task. Each callback
        // is remembered with its inputs as keys, so the same instance is kept across
        // recompositions until the task or a handler changes.
        TeamTaskRow(
            task = task,
            canManage = canManageTask,
            currentUserId = currentUserId,
            isDeleting = uiState.deletingTaskId == task.id,
            onDelete = if (canManageTask) remember(deletionTarget, task) { TeamTaskDeleteRequest(task, deletionTarget) } else null,
            onEdit = if (canManageTask) remember(onEditTask, task) { TeamTaskEditRequest(onEditTask, task) } else null,
            onClick = remember(onSelectTask, task) { TeamTaskSelectRequest(onSelectTask, task) },
        )
    }
}
