/*
 * Wraps a view model's toggleParticipant as a function of one String, bound to that view model, so
 * a caller can pass a participant name.
 */
package com.elberia.tiduan.feature.teams

import kotlin.jvm.internal.FunctionReferenceImpl

private class ToggleParticipantReference(
    viewModel: TeamPlanFormViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    TeamPlanFormViewModel::class.java,
    "toggleParticipant",
    "toggleParticipant(Ljava/lang/String;)V",
    0,
),
    (String) -> Any? {
    /**
     * The name passes through unchanged to the bound receiver.
     */
    override fun invoke(name: String) {
        (receiver as TeamPlanFormViewModel).toggleParticipant(name)
    }
}
