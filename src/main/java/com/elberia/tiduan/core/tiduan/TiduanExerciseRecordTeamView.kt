package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/**
 * The team an exercise record target points at; both keys are required.
 */
@Serializable
data class TiduanExerciseRecordTeamView(
    val id: String,
    val name: String,
)
