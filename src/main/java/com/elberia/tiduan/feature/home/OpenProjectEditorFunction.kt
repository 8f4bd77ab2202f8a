/*
 * Passes a possibly null project id on to the view model's project editor opening.
 */
package com.elberia.tiduan.feature.home

internal class OpenProjectEditorFunction(
    private val viewModel: TiduanHomeViewModel
) : (String?) -> Unit {
    override fun invoke(projectId: String?) {
        viewModel.openProjectEditor(projectId)
    }
}
