/*
 * Wraps a TiduanHomeViewModel so that invoking this object calls its clearRecordingError method
 * with no arguments.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.feature.home.TiduanHomeViewModel

@Suppress("unused")
internal class ClearRecordingErrorReference(
    receiver: TiduanHomeViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    TiduanHomeViewModel::class.java,
    "clearRecordingError",
    "clearRecordingError()V",
    0
), kotlin.jvm.functions.Function0<Any?> {
    /**
     * The name and descriptor given to the base class identify this target, so they must keep
     * matching clearRecordingError.
     */
    override operator fun invoke() {
        (receiver as TiduanHomeViewModel).clearRecordingError()
    }
}
