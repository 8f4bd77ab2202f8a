/*
 * Calls the view model's home refresh as a no-argument callback.
 */
package com.elberia.tiduan.feature.home

internal class ProjectListRefreshFunction(
    private val viewModel: TiduanHomeViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshHome()
    }
}
