/*
 * Passes a variant index on to the view model's project editor variant deletion.
 */
package com.elberia.tiduan.feature.home

internal class DeleteProjectEditorVariantFunction(
    private val viewModel: TiduanHomeViewModel
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.deleteProjectEditorVariant(index)
    }
}
