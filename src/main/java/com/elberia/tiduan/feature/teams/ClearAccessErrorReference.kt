/*
 * Exposes clearError of a given TiduanProjectCreationAccessViewModel as a zero-argument function
 * value that can be stored and called later.
 */
package com.elberia.tiduan.feature.teams

@Suppress("unused")
internal class ClearAccessErrorReference(
    receiver: TiduanProjectCreationAccessViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    TiduanProjectCreationAccessViewModel::class.java,
    "clearError",
    "clearError()V",
    0
), kotlin.jvm.functions.Function0<Any?> {
    /**
     * The base class keeps the receiver untyped, so it is cast back here; the constructor accepts
     * only this view model type, so the cast holds.
     */
    override operator fun invoke() {
        (receiver as TiduanProjectCreationAccessViewModel).clearError()
    }
}
