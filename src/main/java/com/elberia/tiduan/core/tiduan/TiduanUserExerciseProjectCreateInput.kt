/*
 * Carries the fields for creating a user exercise project and its variants, with a
 * kotlinx.serialization serializer to encode and decode it.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/**
 * When decoding, only allowNegativeResultValue may be omitted, and it falls back to false; the
 * other fields must be present, though recognitionType and resultUnitCode may be null.
 */
@Serializable
data class TiduanUserExerciseProjectCreateInput(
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
