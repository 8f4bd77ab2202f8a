/*
 * Binds a view model's updateName into a function of one String, so text input can be passed
 * straight through.
 */
package com.elberia.tiduan.feature.teams

import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdateNameReference(
    viewModel: TeamPlanFormViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    TeamPlanFormViewModel::class.java,
    "updateName",
    "updateName(Ljava/lang/String;)V",
    0,
),
    (String) -> Any? {
    /**
     * The Unit result fits the function type's Any? return.
     */
    override fun invoke(name: String) {
        (receiver as TeamPlanFormViewModel).updateName(name)
    }
}
