package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/**
 * The team a check-in task, plan or daily summary belongs to.
 */
@Serializable
data class TiduanCheckInTeamView(
    val id: String,
)
