/*
 * Wraps a TeamTaskListViewModel so that each call to this function object runs loadMoreTasks.
 */
package com.elberia.tiduan.feature.teams

@Suppress("unused")
internal class LoadMoreTasksReference(
    receiver: TeamTaskListViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    TeamTaskListViewModel::class.java,
    "loadMoreTasks",
    "loadMoreTasks()V",
    0
), kotlin.jvm.functions.Function0<Any?> {
    /**
     * Repeated calls all go to the one view model captured at construction.
     */
    override operator fun invoke() {
        (receiver as TeamTaskListViewModel).loadMoreTasks()
    }
}
