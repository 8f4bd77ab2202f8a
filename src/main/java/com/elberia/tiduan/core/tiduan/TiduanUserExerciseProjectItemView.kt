/*
 * Serializable record pairing a project view with its associated teams, badges, display status,
 * and an optional id and sort order.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/**
 * Only itemId and sortOrder have defaults, so only those two fields may be missing from input when
 * decoding.
 */
@Serializable
data class TiduanUserExerciseProjectItemView(
    val associatedTeams: List<TiduanExerciseProjectAssociatedTeamView>,
    val badges: List<String>,
    val displayStatus: String,
    val itemId: String? = null,
    val project: TiduanExerciseProjectView,
    val sortOrder: Int? = null
)
