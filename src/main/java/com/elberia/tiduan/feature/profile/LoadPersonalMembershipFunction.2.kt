package com.elberia.tiduan.feature.profile

/**
 * refresh is forwarded unchanged to loadPersonalMembership.
 */
private class LoadPersonalMembershipFunction(
    private val receiver: ProfileViewModel
) : Function1<Boolean, Unit> {
    override fun invoke(refresh: Boolean) {
        receiver.loadPersonalMembership(refresh)
    }
}
