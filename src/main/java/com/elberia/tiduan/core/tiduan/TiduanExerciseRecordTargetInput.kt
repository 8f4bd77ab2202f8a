/*
 * Serializable input pairing a required team id with an optional check-in task id.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanExerciseRecordTargetInput(
    val checkinTaskId: String?,
    val teamId: String,
)
