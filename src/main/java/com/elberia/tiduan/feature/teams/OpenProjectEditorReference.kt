/*
 * Binds openProjectEditor of a TiduanHomeViewModel as a one-argument function that takes a
 * nullable project id.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.feature.home.TiduanHomeViewModel

@Suppress("unused")
internal class OpenProjectEditorReference(
    receiver: TiduanHomeViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    TiduanHomeViewModel::class.java,
    "openProjectEditor",
    "openProjectEditor(Ljava/lang/String;)V",
    0
), kotlin.jvm.functions.Function1<String?, Any?> {
    /**
     * The Function1<String?, Any?> type allows a null projectId, and a null is passed to
     * openProjectEditor unchanged.
     */
    override operator fun invoke(projectId: String?) {
        (receiver as TiduanHomeViewModel).openProjectEditor(projectId)
    }
}
