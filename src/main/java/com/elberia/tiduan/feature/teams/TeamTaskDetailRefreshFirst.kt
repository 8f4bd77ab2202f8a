/*
 * Zero-argument callback that asks the task detail view model to refresh.
 */
package com.elberia.tiduan.feature.teams

internal class TeamTaskDetailRefreshFirst(
    private val viewModel: TeamTaskDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
