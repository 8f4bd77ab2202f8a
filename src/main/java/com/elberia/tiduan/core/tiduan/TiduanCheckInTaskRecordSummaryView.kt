/*
 * Serializable summary of one check-in task record, where the result unit and display value may be
 * null but the user is required.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanCheckInTaskRecordSummaryView(
    val id: String,
    val recordedAt: String,
    val resultDisplayUnitCode: String?,
    val resultValueDisplay: String?,
    val user: TiduanCheckInUserView,
)
