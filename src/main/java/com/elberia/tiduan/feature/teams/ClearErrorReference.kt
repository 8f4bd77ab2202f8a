/*
 * Exposes a view model's clearError as a no-argument function value bound to that view model.
 */
package com.elberia.tiduan.feature.teams

import kotlin.jvm.internal.FunctionReferenceImpl

private class ClearErrorReference(
    viewModel: TeamPlanFormViewModel,
) : FunctionReferenceImpl(
    0,
    viewModel,
    TeamPlanFormViewModel::class.java,
    "clearError",
    "clearError()V",
    0,
),
    () -> Any? {
    /**
     * The receiver is the constructor's viewModel, so this cast holds.
     */
    override fun invoke() {
        (receiver as TeamPlanFormViewModel).clearError()
    }
}
