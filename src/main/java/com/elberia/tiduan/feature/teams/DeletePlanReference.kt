/*
 * Binds deletePlan of a TeamPlanListViewModel as a two-argument function that takes the plan and a
 * Boolean flag and forwards both unchanged.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanView

@Suppress("unused")
internal class DeletePlanReference(
    receiver: TeamPlanListViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(
    2,
    receiver,
    TeamPlanListViewModel::class.java,
    "deletePlan",
    "deletePlan(Lcom/elberia/tiduan/core/tiduan/TiduanCheckInPlanView;Z)V",
    0
), kotlin.jvm.functions.Function2<TiduanCheckInPlanView, Boolean, Any?> {
    /**
     * The descriptor lists an object parameter and a boolean parameter with a void result, which
     * matches these two arguments and arity 2.
     */
    override operator fun invoke(plan: TiduanCheckInPlanView, deleteGeneratedTasks: Boolean) {
        (receiver as TeamPlanListViewModel).deletePlan(plan, deleteGeneratedTasks)
    }
}
