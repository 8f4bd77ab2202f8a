/*
 * Serializable icon preset; createdAt may be missing and isActive defaults to true, while every
 * other field is required.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanExerciseIconPresetView(
    val code: String,
    val createdAt: String? = null,
    val iconAsset: String,
    val id: String,
    val isActive: Boolean = true,
    val name: String,
    val signature: String,
    val updatedAt: String,
)
