/*
 * Serializable variant input; isDefault decodes as false when absent, while unitCode and value may
 * be null.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanUserExerciseProjectVariantInput(
    val id: String,
    val isActive: Boolean,
    val isDefault: Boolean = false,
    val name: String,
    val unitCode: String?,
    val value: Double?
)
