/*
 * Holds the profile screen's membership state as one immutable value: loading flags, fetched
 * entitlement and plans, per-request error messages and the purchase in progress, plus two views
 * derived on each read.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.tiduan.BillingProvider
import com.elberia.tiduan.core.tiduan.TiduanEntitlementView
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPlanView
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPrepayView
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionScope
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionTier

internal data class ProfileMembershipState(
    val entitlement: TiduanEntitlementView? = null,
    val entitlementErrorMessage: String? = null,
    val hasLoadedEntitlement: Boolean = false,
    val hasLoadedPlans: Boolean = false,
    val isCreatingPurchase: Boolean = false,
    val isLoadingEntitlement: Boolean = false,
    val isLoadingPlans: Boolean = false,
    val latestPrepay: TiduanSubscriptionPrepayView? = null,
    val plans: List<TiduanSubscriptionPlanView> = emptyList(),
    val plansErrorMessage: String? = null,
    val purchaseErrorMessage: String? = null,
    val purchasingPlanId: String? = null,
    val purchasingProvider: BillingProvider? = null,
    val purchaseStatusMessage: String? = null,
) {
    /**
     * True only when both loads have finished and neither is reloading, so setting either loading
     * flag again makes this false.
     */
    val hasLoadedPersonalMembership: Boolean
        get() = !isLoadingEntitlement &&
            !isLoadingPlans &&
            hasLoadedEntitlement &&
            hasLoadedPlans

    val personalVipPlans: List<TiduanSubscriptionPlanView>
        get() = plans.filter {
            // Keeps only plans whose scope is user and tier is vip; an empty plans list gives an
            // empty result.
            it.scope == TiduanSubscriptionScope.user &&
                it.tier == TiduanSubscriptionTier.vip
        }
}
