/*
 * Serializable response holding the identifier of an exercise record, returned for a delete.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanDeleteExerciseRecordResponse(
    val recordId: String,
)
