/*
 * Holds a team's id, name and type as a kotlinx-serializable value.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanExerciseProjectAssociatedTeamView(
    val id: String,
    val name: String,
    val teamType: String,
)
