/*
 * Serializable input holding a list of project id strings, in order.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanUserExerciseProjectReorderInput(
    val projectIds: List<String>,
)
