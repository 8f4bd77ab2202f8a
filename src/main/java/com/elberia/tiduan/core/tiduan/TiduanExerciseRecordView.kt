/*
 * Holds one exercise record for encoding and decoding with kotlinx.serialization, nesting project,
 * variant, user and target views. compareDirection, source and each element of targets go through
 * their own named serializers. The two metadata fields are kept as untyped JsonObject, and
 * timestamps and result values are kept as strings.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only the five moderation and report fields have defaults, so decoding falls back to them when
 * the input omits those keys.
 */
@Serializable
data class TiduanExerciseRecordView(
    val id: String,
    @Serializable(with = TiduanCompareDirectionSerializer::class)
    val compareDirection: TiduanCompareDirection,
    val coverFileId: String?,
    val createdAt: String,
    val currentUserReport: TiduanExerciseRecordCurrentUserReportView? = null,
    val hiddenAt: String? = null,
    val hiddenReason: String? = null,
    val hiddenReportCount: Int = 0,
    val imageFileIds: List<String>,
    val isPersonalBest: Boolean,
    val matchScoreAgainst: Int?,
    val matchScoreFor: Int?,
    val moderationStatus: String = "visible",
    val note: String?,
    val project: TiduanExerciseRecordProjectView,
    val projectVariant: TiduanExerciseRecordVariantView,
    val rawVideoLocalRef: String?,
    val rawVideoMetadata: JsonObject,
    val recognitionMetadata: JsonObject,
    val recordedAt: String,
    val resultBaseUnitCode: String?,
    val resultDisplayUnitCode: String?,
    val resultValueBase: String?,
    val resultValueDisplay: String?,
    @Serializable(with = TiduanExerciseRecordSourceSerializer::class)
    val source: TiduanExerciseRecordSource,
    val targets: List<@Serializable(with = TiduanExerciseRecordTargetViewSerializer::class) TiduanExerciseRecordTargetView>,
    val updatedAt: String,
    val user: TiduanExerciseRecordUserView,
    val videoFileId: String?,
)
