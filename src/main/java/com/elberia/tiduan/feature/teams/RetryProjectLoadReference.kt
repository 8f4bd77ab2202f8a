/*
 * Wraps a view model's retryProjectLoad as a no-argument function bound to that one view model
 * instance.
 */
package com.elberia.tiduan.feature.teams

import kotlin.jvm.internal.FunctionReferenceImpl

private class RetryProjectLoadReference(
    viewModel: TeamPlanFormViewModel,
) : FunctionReferenceImpl(
    0,
    viewModel,
    TeamPlanFormViewModel::class.java,
    "retryProjectLoad",
    "retryProjectLoad()V",
    0,
),
    () -> Any? {
    /**
     * Each call forwards straight to the bound receiver.
     */
    override fun invoke() {
        (receiver as TeamPlanFormViewModel).retryProjectLoad()
    }
}
