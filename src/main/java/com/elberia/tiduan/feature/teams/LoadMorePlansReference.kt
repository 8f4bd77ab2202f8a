/*
 * Wraps a TeamPlanListViewModel so that each call to this function object runs loadMorePlans.
 */
package com.elberia.tiduan.feature.teams

@Suppress("unused")
internal class LoadMorePlansReference(
    receiver: TeamPlanListViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    TeamPlanListViewModel::class.java,
    "loadMorePlans",
    "loadMorePlans()V",
    0
), kotlin.jvm.functions.Function0<Any?> {
    /**
     * Takes no arguments, so the call depends only on the state of the bound view model.
     */
    override operator fun invoke() {
        (receiver as TeamPlanListViewModel).loadMorePlans()
    }
}
