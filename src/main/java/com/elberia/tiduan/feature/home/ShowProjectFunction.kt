/*
 * Forwards a project id to the view model so that project is shown.
 */
package com.elberia.tiduan.feature.home

internal class ShowProjectFunction(
    private val viewModel: TiduanHomeViewModel
) : (String) -> Unit {
    override fun invoke(projectId: String) {
        viewModel.showProject(projectId)
    }
}
