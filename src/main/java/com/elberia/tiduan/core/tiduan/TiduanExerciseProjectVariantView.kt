/*
 * Serializable exercise variant record whose unit code and value default to null when missing from
 * the input.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanExerciseProjectVariantView(
    val id: String,
    val isActive: Boolean,
    val isDefault: Boolean,
    val name: String,
    val unitCode: String? = null,
    val value: Double? = null,
)
