/*
 * Holds a serializable set of exercise project fields keyed by id, including a list of variant
 * inputs.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/**
 * Only allowNegativeResultValue has a default, so decoding requires every other field to be
 * present; recognitionType and resultUnitCode may be null.
 */
@Serializable
data class TiduanUserExerciseProjectUpdateInput(
    val id: String,
    val allowNegativeResultValue: Boolean = false,
    val compareDirection: String,
    val creatorType: String,
    val exerciseType: String,
    val iconPresetId: String,
    val isActive: Boolean,
    val name: String,
    val recognitionType: String?,
    val recordMediaType: String,
    val resultUnitCode: String?,
    val sortOrder: Int,
    val targetEducationGradeIds: List<String>,
    val variants: List<TiduanUserExerciseProjectVariantInput>,
)
