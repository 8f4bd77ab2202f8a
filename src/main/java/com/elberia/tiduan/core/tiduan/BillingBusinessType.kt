/*
 * Billing business type enum, read through BillingBusinessTypeSerializer, with an unknown entry.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = BillingBusinessTypeSerializer::class)
enum class BillingBusinessType {
    subscription,
    unknown
}
