/*
 * Holds one recorded video ready for upload: its content as in-memory bytes or a file, and an
 * optional JPEG cover with its frame time. It also carries raw and uploaded durations, clip
 * ranges, compression details, JSON metadata, the record source and initial, AI-recognized and
 * recognized result values.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordSource
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * Only fileName and mimeType must be given. The other fields default to null, false, empty lists
 * or empty JSON objects, and recordSource defaults to manual.
 */
data class TiduanRecordVideoUpload(
    val data: ByteArray? = null,
    val file: File? = null,
    val fileName: String,
    val mimeType: String,
    val coverJpegData: ByteArray? = null,
    val coverFileName: String? = null,
    val coverFrameTimeMs: Long? = null,
    val hasLogoOverlay: Boolean = false,
    val rawVideoDurationMs: Long? = null,
    val uploadVideoDurationMs: Long? = null,
    val uploadVideoSource: String? = null,
    val uploadVideoClipRanges: List<TiduanVideoUploadClipRange> = emptyList(),
    val uploadVideoCompressedFileSizeBytes: Long? = null,
    val wasCompressed: Boolean = false,
    val rawVideoMetadata: JsonObject = buildJsonObject {},
    val rawVideoLocalRef: String? = null,
    val initialResultValue: Double? = null,
    val recognitionMetadata: JsonObject = buildJsonObject {},
    val recordSource: TiduanExerciseRecordSource = TiduanExerciseRecordSource.manual,
    val aiRecognizedResultValue: Double? = null,
    val recognizedResultValue: Double? = null
)
