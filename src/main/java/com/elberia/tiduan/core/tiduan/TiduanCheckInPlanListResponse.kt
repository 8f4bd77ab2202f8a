/*
 * Serializable page of check-in plan views, with its page number and size and the overall totals.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanCheckInPlanListResponse(
    val page: Int,
    val pageSize: Int,
    val plans: List<TiduanCheckInPlanView>,
    val total: Int,
    val totalPages: Int,
)
