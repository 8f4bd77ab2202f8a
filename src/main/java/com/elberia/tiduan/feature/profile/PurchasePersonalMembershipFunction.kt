/*
 * Adapts ProfileViewModel into a two-argument callback: invoking it with a subscription plan view
 * and a billing provider hands both, unchanged and in that order, to purchasePersonalMembership.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.tiduan.BillingProvider
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPlanView

private class PurchasePersonalMembershipFunction(
    private val receiver: ProfileViewModel
) : Function2<TiduanSubscriptionPlanView, BillingProvider, Unit> {
    override fun invoke(plan: TiduanSubscriptionPlanView, provider: BillingProvider) {
        receiver.purchasePersonalMembership(plan, provider)
    }
}
