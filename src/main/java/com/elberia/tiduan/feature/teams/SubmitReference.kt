/*
 * Turns a view model's submit into a no-argument function bound to that view model.
 */
package com.elberia.tiduan.feature.teams

import kotlin.jvm.internal.FunctionReferenceImpl

private class SubmitReference(
    viewModel: TeamPlanFormViewModel,
) : FunctionReferenceImpl(
    0,
    viewModel,
    TeamPlanFormViewModel::class.java,
    "submit",
    "submit()V",
    0,
),
    () -> Any? {
    /**
     * Forwards each call to the bound receiver.
     */
    override fun invoke() {
        (receiver as TeamPlanFormViewModel).submit()
    }
}
