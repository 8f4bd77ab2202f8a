package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * 练习记录的创建载荷，附带本地视频引用与元信息。
 */
@Serializable
data class TiduanCreateExerciseRecordInput(
    val coverFileId: String?,
    val imageFileIds: List<String>,
    val matchScoreAgainst: Int?,
    val matchScoreFor: Int?,
    val note: String?,
    val projectId: String,
    val projectVariantId: String,
    val rawVideoLocalRef: String?,
    val rawVideoMetadata: JsonObject,
    val recognitionMetadata: JsonObject,
    val resultValue: Double?,
    @Serializable(with = TiduanExerciseRecordSourceSerializer::class)
    val source: TiduanExerciseRecordSource,
    val targets: List<TiduanExerciseRecordTargetInput>,
    val videoFileId: String?,
)
