/*
 * Serializable request payload naming, by its identifier string, the exercise record to delete.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanDeleteExerciseRecordInput(
    val recordId: String,
)
