/*
 * Adapts membership purchase into a two-argument function value, so a caller holding a chosen plan
 * and billing provider can start the purchase without referencing the view model.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.tiduan.BillingProvider
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPlanView
import com.elberia.tiduan.feature.profile.ProfileViewModel

internal class PurchasePersonalMembershipAction(
    private val viewModel: ProfileViewModel
) : (TiduanSubscriptionPlanView, BillingProvider) -> Unit {
    override fun invoke(
        plan: TiduanSubscriptionPlanView,
        provider: BillingProvider
    ) = viewModel.purchasePersonalMembership(plan, provider)
}
