/*
 * Serializable input naming a plan to delete and whether its generated tasks are deleted too.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanCheckInPlanDeleteInput(
    val deleteGeneratedTasks: Boolean,
    val planId: String,
)
