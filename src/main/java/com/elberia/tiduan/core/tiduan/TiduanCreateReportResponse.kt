/*
 * Serializable reply to creating a report: the report id, its status, the target, and whether the
 * target was hidden.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanCreateReportResponse(
    val reportId: String,
    val status: String,
    val targetHidden: Boolean,
    val targetId: String,
    val targetType: String
)
