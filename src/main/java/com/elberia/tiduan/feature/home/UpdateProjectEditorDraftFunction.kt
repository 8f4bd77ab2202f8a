/*
 * Hands a draft-to-draft function, not a finished draft, to the view model's project editor draft
 * update.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.tiduan.TiduanProjectDraft

internal class UpdateProjectEditorDraftFunction(
    private val viewModel: TiduanHomeViewModel
) : ((TiduanProjectDraft) -> TiduanProjectDraft) -> Unit {
    override fun invoke(update: (TiduanProjectDraft) -> TiduanProjectDraft) {
        viewModel.updateProjectEditorDraft(update)
    }
}
