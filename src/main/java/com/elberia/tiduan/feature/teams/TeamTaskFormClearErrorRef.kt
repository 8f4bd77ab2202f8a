/*
 * Wraps a TeamTaskFormViewModel as a no-argument callable whose invoke calls its clearError
 * method.
 */
package com.elberia.tiduan.feature.teams

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0, the method name and the JVM signature passed up describe the referenced method for
 * reflection.
 */
internal class TeamTaskFormClearErrorRef(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    TeamTaskFormViewModel::class.java,
    "clearError",
    "clearError()V",
    0,
), Function0<Any?> {
    /**
     * Casts the bound receiver, so a receiver that is not a TeamTaskFormViewModel throws
     * ClassCastException.
     */
    override fun invoke() {
        (receiver as TeamTaskFormViewModel).clearError()
    }
}
