/*
 * Serializable prepay input that carries only the purchase ID.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanSubscriptionPrepayInput(val purchaseId: String)
