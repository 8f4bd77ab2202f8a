/*
 * Wraps a TiduanHomeViewModel so that invoking this zero-argument function object runs its
 * refreshHome method.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.feature.home.TiduanHomeViewModel

@Suppress("unused")
internal class RefreshHomeReference(
    receiver: TiduanHomeViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    TiduanHomeViewModel::class.java,
    "refreshHome",
    "refreshHome()V",
    0
), kotlin.jvm.functions.Function0<Any?> {
    /**
     * Each invocation makes a fresh call, and nothing is cached in this object.
     */
    override operator fun invoke() {
        (receiver as TiduanHomeViewModel).refreshHome()
    }
}
