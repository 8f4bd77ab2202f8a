/*
 * Binds a view model's setRequiresMediaEvidence into a function of one Boolean, so a caller can
 * flip the flag without holding the view model.
 */
package com.elberia.tiduan.feature.teams

import kotlin.jvm.internal.FunctionReferenceImpl

private class SetRequiresMediaEvidenceReference(
    viewModel: TeamPlanFormViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    TeamPlanFormViewModel::class.java,
    "setRequiresMediaEvidence",
    "setRequiresMediaEvidence(Z)V",
    0,
),
    (Boolean) -> Any? {
    /**
     * The Unit result satisfies the declared Any? return.
     */
    override fun invoke(value: Boolean) {
        (receiver as TeamPlanFormViewModel).setRequiresMediaEvidence(value)
    }
}
