/*
 * Binds deleteTask of a TeamTaskListViewModel as a one-argument function that takes the task view.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView

@Suppress("unused")
internal class DeleteTaskReference(
    receiver: TeamTaskListViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    TeamTaskListViewModel::class.java,
    "deleteTask",
    "deleteTask(Lcom/elberia/tiduan/core/tiduan/TiduanCheckInTaskView;)V",
    0
), kotlin.jvm.functions.Function1<TiduanCheckInTaskView, Any?> {
    /**
     * Forwards the task object as received, and the descriptor's single object parameter and arity
     * 1 match this signature.
     */
    override operator fun invoke(task: TiduanCheckInTaskView) {
        (receiver as TeamTaskListViewModel).deleteTask(task)
    }
}
