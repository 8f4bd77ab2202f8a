package com.elberia.tiduan.feature.profile

/**
 * Forwards the Boolean argument unchanged to loadPersonalMembership on the held view model.
 */
private class LoadPersonalMembershipFunction(private val viewModel: ProfileViewModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        viewModel.loadPersonalMembership(p1)
    }
}
