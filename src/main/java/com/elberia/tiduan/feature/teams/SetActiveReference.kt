/*
 * Packages a view model's setActive as a one-Boolean function bound to that view model, so callers
 * can pass the flag.
 */
package com.elberia.tiduan.feature.teams

import kotlin.jvm.internal.FunctionReferenceImpl

private class SetActiveReference(
    viewModel: TeamPlanFormViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    TeamPlanFormViewModel::class.java,
    "setActive",
    "setActive(Z)V",
    0,
),
    (Boolean) -> Any? {
    /**
     * Returns Unit, which fits the function type's Any? result.
     */
    override fun invoke(value: Boolean) {
        (receiver as TeamPlanFormViewModel).setActive(value)
    }
}
