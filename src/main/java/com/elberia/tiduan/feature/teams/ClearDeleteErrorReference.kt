/*
 * Wraps a TeamPlanListViewModel so that calling this function object runs its clearDeleteError
 * method.
 */
package com.elberia.tiduan.feature.teams

@Suppress("unused")
internal class ClearDeleteErrorReference(
    receiver: TeamPlanListViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    TeamPlanListViewModel::class.java,
    "clearDeleteError",
    "clearDeleteError()V",
    0
), kotlin.jvm.functions.Function0<Any?> {
    /**
     * Returns Unit, which satisfies the Any? result declared by Function0<Any?>.
     */
    override operator fun invoke() {
        (receiver as TeamPlanListViewModel).clearDeleteError()
    }
}
