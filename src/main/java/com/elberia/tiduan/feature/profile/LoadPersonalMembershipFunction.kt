/*
 * A one-Boolean callback that passes the refresh flag unchanged to
 * ProfileViewModel.loadPersonalMembership.
 */
package com.elberia.tiduan.feature.profile

private class LoadPersonalMembershipFunction(
    private val receiver: ProfileViewModel
) : Function1<Boolean, Unit> {
    override fun invoke(refresh: Boolean) {
        receiver.loadPersonalMembership(refresh)
    }
}
