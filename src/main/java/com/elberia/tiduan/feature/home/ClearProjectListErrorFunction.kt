/*
 * Wraps the view model's project-list error clearing as a no-argument callback.
 */
package com.elberia.tiduan.feature.home

internal class ClearProjectListErrorFunction(
    private val viewModel: TiduanHomeViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearProjectListError()
    }
}
