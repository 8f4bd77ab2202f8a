/*
 * A no-argument callback that calls selectFreeTab on the held view model.
 */
package com.elberia.tiduan.feature.teams

internal class SelectFreeTabAction(
    private val viewModel: TeamCheckInDetailViewModel
) : () -> Unit {
    override fun invoke() = viewModel.selectFreeTab()
}
