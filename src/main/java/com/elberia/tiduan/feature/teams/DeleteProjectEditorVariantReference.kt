/*
 * Binds deleteProjectEditorVariant of a TiduanHomeViewModel as a one-argument function that takes
 * an Int index.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.feature.home.TiduanHomeViewModel

@Suppress("unused")
internal class DeleteProjectEditorVariantReference(
    receiver: TiduanHomeViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    TiduanHomeViewModel::class.java,
    "deleteProjectEditorVariant",
    "deleteProjectEditorVariant(I)V",
    0
), kotlin.jvm.functions.Function1<Int, Any?> {
    /**
     * No range check is done here, and the index is passed on exactly as given.
     */
    override operator fun invoke(index: Int) {
        (receiver as TiduanHomeViewModel).deleteProjectEditorVariant(index)
    }
}
