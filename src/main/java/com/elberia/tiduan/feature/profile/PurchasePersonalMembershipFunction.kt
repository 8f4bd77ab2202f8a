package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.tiduan.BillingProvider
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPlanView

/**
 * Hands the plan and billing provider to purchasePersonalMembership unchanged, keeping the same
 * argument order.
 */
private class PurchasePersonalMembershipFunction(private val viewModel: ProfileViewModel) : (TiduanSubscriptionPlanView, BillingProvider) -> Unit {
    override fun invoke(p1: TiduanSubscriptionPlanView, p2: BillingProvider) {
        viewModel.purchasePersonalMembership(p1, p2)
    }
}
