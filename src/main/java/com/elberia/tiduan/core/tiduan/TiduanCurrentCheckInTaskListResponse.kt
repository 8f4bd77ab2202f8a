/*
 * Serializable wrapper carrying the list of current check-in task views as one payload.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanCurrentCheckInTaskListResponse(
    val tasks: List<TiduanCurrentCheckInTaskView>,
)
