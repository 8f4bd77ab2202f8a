/*
 * Holds a task's id and title as a value kotlinx.serialization can encode.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanCheckInDailySummaryTaskView(
    val id: String,
    val title: String,
)
