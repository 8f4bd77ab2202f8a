/*
 * Holds the serializable data for updating one exercise record, which recordId identifies.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only coverFileId has a default, so every other field must be passed to the constructor, even
 * when it is null.
 */
@Serializable
data class TiduanUpdateExerciseRecordInput(
    val coverFileId: String? = null,
    val matchScoreAgainst: Int?,
    val matchScoreFor: Int?,
    val note: String?,
    val rawVideoMetadata: JsonObject,
    val recordId: String,
    val resultValue: Double?,
    val targets: List<TiduanExerciseRecordTargetInput>,
    val videoFileId: String?,
)
