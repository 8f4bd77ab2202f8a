/*
 * Retries by calling the same home refresh as a no-argument callback.
 */
package com.elberia.tiduan.feature.home

internal class ProjectListRetryRefreshFunction(
    private val viewModel: TiduanHomeViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshHome()
    }
}
