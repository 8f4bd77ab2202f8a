/*
 * Serializable input carrying a single project id as a string.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanUserExerciseProjectMutationInput(
    val projectId: String,
)
