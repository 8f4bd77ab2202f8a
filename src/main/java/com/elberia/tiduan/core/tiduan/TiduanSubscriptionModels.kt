/*
 * Extension helpers over subscription and entitlement views: they screen out plans and SKUs whose
 * enum fields decoded to unknown, build display labels, and decide whether an entitlement is
 * active. Expiry strings are parsed as UTC ISO timestamps by trying each pattern in order, then
 * shown in Shanghai time; a null expiry means the entitlement has no end date.
 */
package com.elberia.tiduan.core.tiduan

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

val TiduanSubscriptionSkuView.hasKnownResponseEnumValues: Boolean
    get() = platform != TiduanSubscriptionPlatform.unknown &&
        pricingAuthority != TiduanSubscriptionPricingAuthority.unknown &&
        provider != BillingProvider.unknown &&
        purchaseMode != TiduanSubscriptionPurchaseMode.unknown

val TiduanSubscriptionPlanView.hasKnownResponseEnumValues: Boolean
    get() = period != TiduanSubscriptionPeriod.unknown &&
        scope != TiduanSubscriptionScope.unknown &&
        tier != TiduanSubscriptionTier.unknown

/**
 * Returns null when the plan's own enums are unknown; otherwise drops SKUs with unknown enums and
 * reuses this instance when none were dropped. A plan with three SKUs, one of them unknown,
 * becomes a copy with two, and an empty SKU list comes back unchanged.
 */
fun TiduanSubscriptionPlanView.withoutUnknownResponseEnumValues(): TiduanSubscriptionPlanView? {
    if (!hasKnownResponseEnumValues) return null
    val knownSkus = skus.filter { it.hasKnownResponseEnumValues }
    return if (knownSkus.size == skus.size) this else copy(skus = knownSkus)
}

val TiduanEntitlementView.displayTargetName: String
    get() {
        // Null and whitespace-only names both end up empty here, so they take the scope-based
        // fallback labels below.
        val trimmedName = targetName?.trim().orEmpty()
        return if (trimmedName.isNotEmpty()) {
            when (targetType) {
                TiduanSubscriptionScope.team -> "$trimmedName VIP"
                TiduanSubscriptionScope.user,
                TiduanSubscriptionScope.unknown -> trimmedName
            }
        } else {
            when (targetType) {
                TiduanSubscriptionScope.team -> "小队/班级 VIP"
                TiduanSubscriptionScope.user -> "个人 VIP"
                TiduanSubscriptionScope.unknown -> "会员"
            }
        }
    }

// Falls back to the raw value when it cannot be parsed.
val TiduanEntitlementView.formattedValidUntil: String
    get() {
        // A null expiry means no end date, so the lifetime label is shown instead of a date.
        val raw = validUntil ?: return "永久"
        return validUntilDate()
            ?.let { SubscriptionDateTimeFormatter.format(it) }
            ?: raw
    }

val TiduanEntitlementView.formattedChineseValidUntilDate: String
    get() {
        val raw = validUntil ?: return "永久"
        return validUntilDate()
            ?.let { SubscriptionDateFormatter.format(it) }
            ?: raw
    }

/**
 * An expiry that is set but fails to parse counts as inactive, because the parse yields null and
 * null == true is false; an active status with a null expiry is active.
 */
fun TiduanEntitlementView.isCurrentlyActive(now: Date = Date()): Boolean =
    status == TiduanEntitlementStatus.active && (validUntil == null || validUntilDate()?.after(now) == true)

val TiduanEntitlementView.isLifetime: Boolean
    get() = status == TiduanEntitlementStatus.active && validUntil == null

fun tiduanTeamMembershipDisplayText(entitlement: TiduanEntitlementView?): String =
    if (entitlement != null && entitlement.targetType == TiduanSubscriptionScope.team && entitlement.isCurrentlyActive()) {
        "${entitlement.formattedChineseValidUntilDate} 到期"
    } else {
        "开通会员"
    }

fun tiduanTeamHasActiveVip(
    entitlement: TiduanEntitlementView?,
    teamId: String
): Boolean = entitlement?.let {
    it.targetType == TiduanSubscriptionScope.team &&
        it.targetId == teamId &&
        it.tier == TiduanSubscriptionTier.vip &&
        it.isCurrentlyActive()
} == true

fun tiduanPersonalHasActiveVip(
    entitlement: TiduanEntitlementView?
): Boolean = entitlement?.let {
    it.targetType == TiduanSubscriptionScope.user &&
        it.tier == TiduanSubscriptionTier.vip &&
        it.isCurrentlyActive()
} == true

private val SubscriptionDateTimeFormatter = SimpleDateFormat("yyyy/M/d HH:mm", Locale.SIMPLIFIED_CHINESE).apply {
    timeZone = TimeZone.getTimeZone("Asia/Shanghai")
}

private val SubscriptionDateFormatter = SimpleDateFormat("yyyy年M月d日", Locale.SIMPLIFIED_CHINESE).apply {
    timeZone = TimeZone.getTimeZone("Asia/Shanghai")
}

/**
 * Tries the millisecond pattern first, then the plain-seconds one; a failed parse yields null
 * instead of throwing. The X suffix accepts Z or a numeric offset.
 */
private fun TiduanEntitlementView.validUntilDate(): Date? = validUntil?.let { value ->
    IsoDatePatterns.firstNotNullOfOrNull { pattern ->
        runCatching {
            SimpleDateFormat(pattern, Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(value)
        }.getOrNull()
    }
}

private val IsoDatePatterns = listOf(
    "yyyy-MM-dd'T'HH:mm:ss.SSSX",
    "yyyy-MM-dd'T'HH:mm:ssX"
)
