/*
 * A second task-id callback, which also forwards the id unchanged to selectTask.
 */
package com.elberia.tiduan.feature.teams

private class SelectTaskSecondAction(
    private val viewModel: TeamCheckInDetailViewModel
) : (String) -> Unit {
    override fun invoke(taskId: String) = viewModel.selectTask(taskId)
}
