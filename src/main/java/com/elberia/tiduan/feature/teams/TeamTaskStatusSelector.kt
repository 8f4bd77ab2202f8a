/*
 * Forwards each chosen check-in task status to the team task list view model's selection.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskStatus

internal class TeamTaskStatusSelector(
    private val viewModel: TeamTaskListViewModel,
) : (TiduanCheckInTaskStatus) -> Unit {
    override fun invoke(status: TiduanCheckInTaskStatus) {
        viewModel.selectStatus(status)
    }
}
