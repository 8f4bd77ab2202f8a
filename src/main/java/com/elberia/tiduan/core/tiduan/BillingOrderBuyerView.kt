/*
 * Serializable billing-order buyer with three non-null string fields and no defaults.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class BillingOrderBuyerView(
    val email: String,
    val id: String,
    val name: String
)
