/*
 * Passes an edited variant draft and an optional index to the view model's project editor save,
 * and the index may be null.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.tiduan.TiduanProjectVariantDraft

internal class SaveProjectEditorVariantFunction(
    private val viewModel: TiduanHomeViewModel
) : (TiduanProjectVariantDraft, Int?) -> Unit {
    override fun invoke(variant: TiduanProjectVariantDraft, index: Int?) {
        viewModel.saveProjectEditorVariant(variant, index)
    }
}
