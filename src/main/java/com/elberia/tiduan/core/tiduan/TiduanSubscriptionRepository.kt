/*
 * Wraps TiduanApiService for subscription calls. It trims and checks ids and rejects unknown enum
 * values and unsupported providers with IllegalArgumentException before any request is made. Plan
 * lists are cleaned through withoutUnknownResponseEnumValues, and entitlement lookups turn a root
 * JSON null decode failure into a Kotlin null. Private extension helpers do the trimming and
 * checks, and the class keeps no state beyond the injected api.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanApiService
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.SerializationException

@Singleton
class TiduanSubscriptionRepository @Inject constructor(
    private val api: TiduanApiService
) {
    suspend fun plans(platform: TiduanSubscriptionPlatform = TiduanSubscriptionPlatform.android): List<TiduanSubscriptionPlanView> {
        require(platform != TiduanSubscriptionPlatform.unknown) { "Unknown subscription platform cannot be submitted." }
        val plans = api.tiduanSubscriptionPlans(platform)
        // When withoutUnknownResponseEnumValues returns null, that plan is left out of the result.
        val filtered = plans.mapNotNull { it.withoutUnknownResponseEnumValues() }
        // Keep the original list instance when nothing was dropped or replaced.
        return if (filtered.size == plans.size && filtered.zip(plans).all { (kept, original) -> kept === original }) {
            // Each position is compared by identity. For example, if all 3 plans come back as the
            // same instances, 3 == 3 and every pair is identical, so the api's own list is
            // returned.
            plans
        } else {
            filtered
        }
    }

    /**
     * Only a root null decode error becomes null here; any other failure still propagates.
     */
    suspend fun currentPersonalEntitlement(): TiduanEntitlementView? =
        nullIfRootJsonNull { api.currentTiduanSubscription() }

    suspend fun teamEntitlement(teamId: String): TiduanEntitlementView? =
        nullIfRootJsonNull { api.teamTiduanSubscription(teamId.normalizedSubscriptionTeamId()) }

    suspend fun createPurchaseIntent(
        period: TiduanSubscriptionPeriod,
        provider: BillingProvider,
        scope: TiduanSubscriptionScope,
        targetTeamId: String?
    ): TiduanSubscriptionPurchaseIntentView {
        require(period != TiduanSubscriptionPeriod.unknown) { "Unknown subscription period cannot be submitted." }
        require(provider != BillingProvider.unknown) { "Unknown billing provider cannot be submitted." }
        // User purchases send no team id. Team purchases need a non-blank id, which is sent
        // trimmed, so "  t1 " becomes "t1".
        val teamId = when (scope) {
            TiduanSubscriptionScope.user -> null
            TiduanSubscriptionScope.team -> targetTeamId.normalizedRequiredSubscriptionTeamId()
            TiduanSubscriptionScope.unknown -> throw IllegalArgumentException("Unknown subscription scope cannot be submitted.")
        }
        return api.createTiduanSubscriptionPurchaseIntent(
            TiduanSubscriptionPurchaseIntentInput(
                period = period,
                platform = TiduanSubscriptionPlatform.android,
                provider = provider,
                scope = scope,
                targetTeamId = teamId,
                tier = TiduanSubscriptionTier.vip,
            )
        )
    }

    suspend fun createPrepay(provider: BillingProvider, purchaseId: String): TiduanSubscriptionPrepayView {
        // The purchase id is checked before the provider, so a blank id fails even when the
        // provider is apple or unknown.
        val body = TiduanSubscriptionPrepayInput(purchaseId = purchaseId.normalizedPurchaseId())
        return when (provider) {
            BillingProvider.wechat -> api.createWechatTiduanSubscriptionPrepay(body)
            BillingProvider.alipay -> api.createAlipayTiduanSubscriptionPrepay(body)
            BillingProvider.apple -> throw IllegalArgumentException("Android purchases do not support Apple Pay.")
            BillingProvider.unknown -> throw IllegalArgumentException("Unknown billing provider cannot be submitted.")
        }
    }

    suspend fun syncWechatPurchase(purchaseId: String): TiduanSubscriptionWechatSyncView =
        api.syncWechatTiduanSubscriptionPurchase(TiduanSubscriptionWechatSyncInput(purchaseId = purchaseId.normalizedPurchaseId()))

    private fun String.normalizedSubscriptionTeamId(): String {
        val teamId = trim()
        require(teamId.isNotEmpty()) { "Team id is required." }
        return teamId
    }

    /**
     * Both null and blank fail. A null id skips the trim and trips this require, while a blank id
     * fails inside normalizedSubscriptionTeamId with that helper's message.
     */
    private fun String?.normalizedRequiredSubscriptionTeamId(): String {
        val teamId = this?.normalizedSubscriptionTeamId()
        require(teamId != null) { "Team id is required for team VIP purchases." }
        return teamId
    }

    private fun String.normalizedPurchaseId(): String {
        val purchaseId = trim()
        require(purchaseId.isNotEmpty()) { "Purchase id is required." }
        return purchaseId
    }

    /**
     * A SerializationException whose message passes isRootJsonNullDecodeError becomes null. Other
     * serialization errors are rethrown, and exceptions of any other type pass through untouched.
     */
    private suspend fun <T> nullIfRootJsonNull(block: suspend () -> T): T? =
        try {
            block()
        } catch (error: SerializationException) {
            if (error.isRootJsonNullDecodeError()) null else throw error
        }

    private fun SerializationException.isRootJsonNullDecodeError(): Boolean {
        val message = message ?: return false
        // The match depends on the exception's message text containing both substrings. An
        // exception without a message never counts as a match.
        return message.contains("JSON input: null") && message.contains("path: $")
    }
}
