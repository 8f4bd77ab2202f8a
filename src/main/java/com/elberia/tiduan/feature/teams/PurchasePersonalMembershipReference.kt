/*
 * Binds purchasePersonalMembership of a ProfileViewModel as a two-argument function of a
 * subscription plan and a billing provider, so the purchase action can be passed around as a plain
 * function value.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.BillingProvider
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPlanView
import com.elberia.tiduan.feature.profile.ProfileViewModel

@Suppress("unused")
internal class PurchasePersonalMembershipReference(
    receiver: ProfileViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(
    2,
    receiver,
    ProfileViewModel::class.java,
    "purchasePersonalMembership",
    "purchasePersonalMembership(Lcom/elberia/tiduan/core/tiduan/TiduanSubscriptionPlanView;Lcom/elberia/tiduan/core/tiduan/BillingProvider;)V",
    0
), kotlin.jvm.functions.Function2<TiduanSubscriptionPlanView, BillingProvider, Any?> {
    /**
     * Argument order matters here: the plan comes first and the provider second, as in the
     * descriptor given to the base class.
     */
    override operator fun invoke(plan: TiduanSubscriptionPlanView, provider: BillingProvider) {
        (receiver as ProfileViewModel).purchasePersonalMembership(plan, provider)
    }
}
