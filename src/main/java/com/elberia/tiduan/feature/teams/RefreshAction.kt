/*
 * Turns the view model's refresh into a no-argument callback for the UI.
 */
package com.elberia.tiduan.feature.teams

private class RefreshAction(
    private val viewModel: TeamCheckInDetailViewModel
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
