/*
 * Exposes a view model's toggleWeekday as a one-Int function bound to that view model, taking the
 * weekday number.
 */
package com.elberia.tiduan.feature.teams

import kotlin.jvm.internal.FunctionReferenceImpl

private class ToggleWeekdayReference(
    viewModel: TeamPlanFormViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    TeamPlanFormViewModel::class.java,
    "toggleWeekday",
    "toggleWeekday(I)V",
    0,
),
    (Int) -> Any? {
    /**
     * Forwards the weekday as given; no range check happens here.
     */
    override fun invoke(weekday: Int) {
        (receiver as TeamPlanFormViewModel).toggleWeekday(weekday)
    }
}
