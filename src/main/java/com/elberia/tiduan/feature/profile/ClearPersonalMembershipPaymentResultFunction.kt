package com.elberia.tiduan.feature.profile

/**
 * Calls clearPersonalMembershipPaymentResult on the view model; takes no arguments, returns
 * nothing.
 */
private class ClearPersonalMembershipPaymentResultFunction(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearPersonalMembershipPaymentResult()
    }
}
