/*
 * Forwards a project id to the view model so that project gets hidden.
 */
package com.elberia.tiduan.feature.home

internal class HideProjectFunction(
    private val viewModel: TiduanHomeViewModel
) : (String) -> Unit {
    override fun invoke(projectId: String) {
        viewModel.hideProject(projectId)
    }
}
