/*
 * Forwards a project id to the view model's project deletion as a callback.
 */
package com.elberia.tiduan.feature.home

internal class DeleteProjectFunction(
    private val viewModel: TiduanHomeViewModel
) : (String) -> Unit {
    override fun invoke(projectId: String) {
        viewModel.deleteProject(projectId)
    }
}
