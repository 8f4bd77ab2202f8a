/*
 * Binds saveProjectEditorVariant of a TiduanHomeViewModel as a two-argument function of a variant
 * draft and an optional index.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanProjectVariantDraft
import com.elberia.tiduan.feature.home.TiduanHomeViewModel

@Suppress("unused")
internal class SaveProjectEditorVariantReference(
    receiver: TiduanHomeViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(
    2,
    receiver,
    TiduanHomeViewModel::class.java,
    "saveProjectEditorVariant",
    "saveProjectEditorVariant(Lcom/elberia/tiduan/core/tiduan/TiduanProjectVariantDraft;Ljava/lang/Integer;)V",
    0
), kotlin.jvm.functions.Function2<TiduanProjectVariantDraft, Int?, Any?> {
    /**
     * index is nullable, which is why the descriptor uses java/lang/Integer rather than the
     * primitive I, and a null is forwarded as is.
     */
    override operator fun invoke(variant: TiduanProjectVariantDraft, index: Int?) {
        (receiver as TiduanHomeViewModel).saveProjectEditorVariant(variant, index)
    }
}
