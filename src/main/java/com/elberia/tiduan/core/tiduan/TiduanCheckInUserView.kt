package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/**
 * The user a check-in task, plan, participant or record belongs to; all three keys are required.
 */
@Serializable
data class TiduanCheckInUserView(
    val email: String,
    val id: String,
    val name: String,
)
