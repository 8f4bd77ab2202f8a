/*
 * A second no-argument callback that also calls selectFreeTab on the view model.
 */
package com.elberia.tiduan.feature.teams

private class SelectFreeTabSecondAction(
    private val viewModel: TeamCheckInDetailViewModel
) : () -> Unit {
    override fun invoke() = viewModel.selectFreeTab()
}
