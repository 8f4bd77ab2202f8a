/*
 * Billing product area, decoded via BillingProductAreaSerializer, with an unknown entry.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = BillingProductAreaSerializer::class)
enum class BillingProductArea {
    tiduan,
    unknown
}
