/*
 * Holds everything the team membership screen shows: plans and entitlement, a loading flag and
 * error text for each, and the state of an in-progress purchase. It is immutable; the view model
 * replaces it through copy.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.BillingProvider
import com.elberia.tiduan.core.tiduan.TiduanEntitlementView
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPlanView
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPrepayView

data class TiduanMembershipUiState(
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
    val teamId: String? = null,
) {
    /**
     * True only when both loads have finished and neither is running again, so it reads false
     * while refreshTeamEntitlement is reloading the entitlement.
     */
    val hasLoadedTeamMembership: Boolean
        get() = hasLoadedEntitlement && hasLoadedPlans && !isLoadingEntitlement && !isLoadingPlans
}
