/*
 * Serializable result of deleting a check-in plan, holding the deleted and preserved
 * generated-task counts and the plan view.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanCheckInPlanDeleteResponse(
    val deletedGeneratedTaskCount: Int,
    val deletedPlanId: String?,
    @Serializable(with = TiduanCheckInPlanDeleteModeSerializer::class)
    val mode: TiduanCheckInPlanDeleteMode,
    val plan: TiduanCheckInPlanView,
    val preservedGeneratedTaskCount: Int,
)
