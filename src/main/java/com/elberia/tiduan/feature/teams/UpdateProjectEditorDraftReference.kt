/*
 * Binds updateProjectEditorDraft of a TiduanHomeViewModel as a one-argument function whose
 * argument is itself a draft-to-draft transform.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanProjectDraft
import com.elberia.tiduan.feature.home.TiduanHomeViewModel

@Suppress("unused")
internal class UpdateProjectEditorDraftReference(
    receiver: TiduanHomeViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    TiduanHomeViewModel::class.java,
    "updateProjectEditorDraft",
    "updateProjectEditorDraft(Lkotlin/jvm/functions/Function1;)V",
    0
), kotlin.jvm.functions.Function1<(TiduanProjectDraft) -> TiduanProjectDraft, Any?> {
    /**
     * The transform is passed on without being called, and the descriptor shows it as Function1
     * because Kotlin function types map to that interface.
     */
    override operator fun invoke(transform: (TiduanProjectDraft) -> TiduanProjectDraft) {
        (receiver as TiduanHomeViewModel).updateProjectEditorDraft(transform)
    }
}
