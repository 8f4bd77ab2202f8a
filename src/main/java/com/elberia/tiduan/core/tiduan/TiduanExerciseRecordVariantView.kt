/*
 * Serializable record of a variant's id and name, with an optional unit code and value.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanExerciseRecordVariantView(
    val id: String,
    val name: String,
    val unitCode: String?,
    val value: String?,
)
