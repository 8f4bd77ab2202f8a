/*
 * Returns the current personal entitlement from the subscription repository, or null.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.tiduan.TiduanEntitlementView

internal suspend fun TiduanHomeViewModel.entitlementDeferred(): TiduanEntitlementView? =
    subscriptionRepository.currentPersonalEntitlement()
