/*
 * Adapts membership loading into a function value taking one Boolean, forwarded unchanged to the
 * view model.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.feature.profile.ProfileViewModel

internal class LoadPersonalMembershipAction(
    private val viewModel: ProfileViewModel
) : (Boolean) -> Unit {
    override fun invoke(showFeedback: Boolean) = viewModel.loadPersonalMembership(showFeedback)
}
