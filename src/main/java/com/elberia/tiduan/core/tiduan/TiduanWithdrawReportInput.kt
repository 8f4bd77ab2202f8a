/*
 * Serializable input that carries a single required report identifier and nothing else.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanWithdrawReportInput(
    val reportId: String
)
