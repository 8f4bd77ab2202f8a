/*
 * Adapts ProfileViewModel into a no-argument callback that clears the personal membership payment
 * result.
 */
package com.elberia.tiduan.feature.profile

private class ClearPersonalMembershipPaymentResultFunction(
    private val receiver: ProfileViewModel
) : Function0<Unit> {
    override fun invoke() {
        receiver.clearPersonalMembershipPaymentResult()
    }
}
