/*
 * Serializable payload carrying a report's id, its status, and the target's id and type.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanWithdrawReportResponse(
    val reportId: String,
    val status: String,
    val targetId: String,
    val targetType: String,
)
