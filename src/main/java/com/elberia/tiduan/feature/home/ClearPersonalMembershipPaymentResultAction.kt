/*
 * Adapts the profile view model's payment-result clearing into a no-argument function value for
 * callers.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.feature.profile.ProfileViewModel

internal class ClearPersonalMembershipPaymentResultAction(
    private val viewModel: ProfileViewModel
) : () -> Unit {
    override fun invoke() = viewModel.clearPersonalMembershipPaymentResult()
}
