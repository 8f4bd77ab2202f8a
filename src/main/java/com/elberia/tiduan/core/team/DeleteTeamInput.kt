/*
 * Serializable request payload that names the team to delete by its identifier.
 */
package com.elberia.tiduan.core.team

import kotlinx.serialization.Serializable

@Serializable
data class DeleteTeamInput(
    val teamId: String,
)
