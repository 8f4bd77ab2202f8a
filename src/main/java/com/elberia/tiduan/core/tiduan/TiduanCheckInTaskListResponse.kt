/*
 * Serializable page of check-in task views, plus page, page size, total and total pages counts.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanCheckInTaskListResponse(
    val page: Int,
    val pageSize: Int,
    val tasks: List<TiduanCheckInTaskView>,
    val total: Int,
    val totalPages: Int
)
