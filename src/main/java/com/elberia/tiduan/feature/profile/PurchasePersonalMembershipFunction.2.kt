package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.tiduan.BillingProvider
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPlanView

/**
 * Forwards the selected plan and billing provider, in that order, to purchasePersonalMembership,
 * with no checks in between.
 */
private class PurchasePersonalMembershipFunction(
    private val receiver: ProfileViewModel
) : Function2<TiduanSubscriptionPlanView, BillingProvider, Unit> {
    override fun invoke(plan: TiduanSubscriptionPlanView, provider: BillingProvider) {
        receiver.purchasePersonalMembership(plan, provider)
    }
}
