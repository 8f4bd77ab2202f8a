/*
 * Pricing authority enum whose serialization goes through
 * TiduanSubscriptionPricingAuthoritySerializer instead of default enum handling.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = TiduanSubscriptionPricingAuthoritySerializer::class)
enum class TiduanSubscriptionPricingAuthority {
    server,
    provider,
    unknown
}
