/*
 * Builds the two JSON objects sent with a recorded video upload when a record is created: one for
 * the raw video and upload details, one for recognition results. Each starts by copying the
 * upload's stored metadata map and then puts computed keys, so a computed key replaces any copied
 * key of the same name. Private helpers derive the local file name and the compressed size.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectVariantView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordSource
import kotlin.math.abs
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private const val TiduanRawVideoDurationSourceAsset = "asset"

internal fun TiduanRecordVideoUpload.rawVideoMetadataForCreate(
    variant: TiduanExerciseProjectVariantView,
    submittedResultValue: Double?,
    selectedVariantUnitCode: String? = variant.unitCode
): JsonObject = buildJsonObject {
    // Falls back to "count" for AI-recognized records or whenever a result was submitted, e.g. no
    // unit with 12.0 submitted gives "count"; an explicit null argument also reaches these
    // fallbacks.
    val unitCode = selectedVariantUnitCode
        ?: if (recordSource == TiduanExerciseRecordSource.ai_recognition) "count" else null
        ?: if (submittedResultValue != null) "count" else null
    rawVideoMetadata.forEach { (key, value) -> put(key, value) }
    // Negative durations are clamped to 0.
    rawVideoDurationMs?.let { put("durationMs", it.coerceAtLeast(0L)) }
    put("durationResolutionAttempts", 1)
    put("durationSource", TiduanRawVideoDurationSourceAsset)
    val localVideoFileName = rawVideoLocalFileName()
    localVideoFileName?.let { put("localVideoFileName", it) }
    if (unitCode != null) {
        put("selectedVariantUnitCode", unitCode)
    } else {
        // An explicit JSON null keeps the key present when no unit resolves.
        put("selectedVariantUnitCode", JsonNull)
    }
    put("selectedVariantValue", variant.value?.let { JsonPrimitive(it) } ?: JsonNull)
    submittedResultValue?.let { savedValue ->
        val initialValueDisplay = initialResultValue ?: aiRecognizedResultValue ?: savedValue
        put("initialResultValueDisplay", initialValueDisplay)
        put("savedResultValueDisplay", savedValue)
    }
    coverFrameTimeMs?.let { put("coverFrameTimeMs", it) }
    put("compressed", wasCompressed)
    put("logoOverlay", hasLogoOverlay)
    uploadVideoDurationMs?.let { put("uploadVideoDurationMs", it) }
    put("uploadVideoMimeType", mimeType)
    uploadVideoSource?.let { put("uploadVideoSource", it) }
    uploadVideoCompressedSizeBytes()?.let { put("uploadVideoCompressedFileSizeBytes", it) }
    // The array key is left out entirely when there are no clip ranges.
    if (uploadVideoClipRanges.isNotEmpty()) {
        val clipRangesJson = buildJsonArray {
            uploadVideoClipRanges.forEach { range ->
                add(
                    buildJsonObject {
                        put("startMs", range.startMs.coerceAtLeast(0L))
                        // A range with its end before its start, e.g. start 2000 and end 1500,
                        // gets duration 0.
                        put("durationMs", (range.endMs - range.startMs).coerceAtLeast(0L))
                    }
                )
            }
        }
        put("uploadVideoClipRangesMs", clipRangesJson)
    }
}

internal fun TiduanRecordVideoUpload.recognitionMetadataForCreate(
    submittedResultValue: Double?
): JsonObject = buildJsonObject {
    recognitionMetadata.forEach { (key, value) -> put(key, value) }
    // Only AI-recognized records with a submitted value get the comparison keys.
    if (recordSource == TiduanExerciseRecordSource.ai_recognition && submittedResultValue != null) {
        put("savedResultValueDisplay", submittedResultValue)
        // A non-numeric stored display yields null here and passes on to the next fallback.
        val recognizedValue = aiRecognizedResultValue
            ?: recognitionMetadata["recognizedResultValueDisplay"]?.jsonPrimitive?.doubleOrNull
            ?: initialResultValue
        if (recognizedValue != null) {
            put("recognizedResultValueDisplay", recognizedValue)
            // Recognized 20 and submitted 21 gives true; the 1e-6 tolerance absorbs floating-point
            // noise.
            put("adjustedByUser", abs(submittedResultValue - recognizedValue) > 1e-6)
        }
    }
}

/**
 * A reference ending in '/' yields a blank segment and thus null.
 */
private fun TiduanRecordVideoUpload.rawVideoLocalFileName(): String? =
    rawVideoLocalRef
        ?.substringAfterLast('/')
        ?.takeIf { it.isNotBlank() }

// An explicitly known size wins; otherwise fall back to the file, then the in-memory data.
private fun TiduanRecordVideoUpload.uploadVideoCompressedSizeBytes(): Long? =
    uploadVideoCompressedFileSizeBytes
        ?: file?.length()?.takeIf { it > 0L }
        ?: data?.size?.takeIf { it > 0 }?.toLong()
