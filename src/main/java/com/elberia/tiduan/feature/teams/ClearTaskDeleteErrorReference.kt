/*
 * Binds clearDeleteError of a TeamTaskListViewModel, not the plan-list one, as a zero-argument
 * function value.
 */
package com.elberia.tiduan.feature.teams

@Suppress("unused")
internal class ClearTaskDeleteErrorReference(
    receiver: TeamTaskListViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    TeamTaskListViewModel::class.java,
    "clearDeleteError",
    "clearDeleteError()V",
    0
), kotlin.jvm.functions.Function0<Any?> {
    /**
     * A receiver of another type would fail this cast, but the constructor only accepts
     * TeamTaskListViewModel.
     */
    override operator fun invoke() {
        (receiver as TeamTaskListViewModel).clearDeleteError()
    }
}
