/*
 * Zero-argument callback that forwards each call to the detail view model's refresh.
 */
package com.elberia.tiduan.feature.teams

internal class TeamTaskDetailRefreshSecond(
    private val viewModel: TeamTaskDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
