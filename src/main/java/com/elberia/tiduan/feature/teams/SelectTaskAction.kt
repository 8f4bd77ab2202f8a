/*
 * A callback that takes a task id and passes it unchanged to selectTask.
 */
package com.elberia.tiduan.feature.teams

internal class SelectTaskAction(
    private val viewModel: TeamCheckInDetailViewModel
) : (String) -> Unit {
    override fun invoke(taskId: String) = viewModel.selectTask(taskId)
}
