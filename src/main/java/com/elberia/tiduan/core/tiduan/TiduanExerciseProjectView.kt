/*
 * Carries one exercise project through kotlinx serialization, with its associated teams, icon
 * preset, variants and record counts nested as further view types.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from input and take their default when decoded, while a
 * missing property without a default fails decoding. compareDirection alone goes through
 * TiduanCompareDirectionSerializer.
 */
@Serializable
data class TiduanExerciseProjectView(
    val allowNegativeResultValue: Boolean = false,
    val associatedTeams: List<TiduanExerciseProjectAssociatedTeamView>,
    @Serializable(with = TiduanCompareDirectionSerializer::class)
    val compareDirection: TiduanCompareDirection,
    val createdAt: String,
    val creatorType: String,
    val creatorUserId: String? = null,
    val exerciseType: String,
    val hasExerciseRecords: Boolean = false,
    val iconPreset: TiduanExerciseIconPresetView,
    val iconPresetId: String,
    val id: String,
    val isActive: Boolean,
    val name: String,
    val recognitionType: String? = null,
    val recordMediaType: String,
    val resultUnitCode: String? = null,
    val sortOrder: Int,
    val targetEducationGradeIds: List<String>,
    val updatedAt: String,
    val variantExerciseRecordCounts: Map<String, Int> = emptyMap(),
    val variants: List<TiduanExerciseProjectVariantView>,
)
