package com.elberia.tiduan.feature.profile

/**
 * Calls clearPersonalMembershipPaymentResult on the held view model and takes no arguments.
 */
private class ClearPersonalMembershipPaymentResultFunction(
    private val receiver: ProfileViewModel
) : Function0<Unit> {
    override fun invoke() {
        receiver.clearPersonalMembershipPaymentResult()
    }
}
