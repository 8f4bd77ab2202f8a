/*
 * Holds the quality assessment of one recognition run (frame counts, drop and pose-loss ratios, a
 * level string and its reasons) and flattens it into a kotlinx JSON object for metadata.
 */
package com.elberia.tiduan.core.recognition.jumprope

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class TiduanJumpRopeRecognitionQuality(
    val acceptedPoseFrameCount: Int,
    val droppedPoseFrameRatio: Double,
    val level: String,
    val poseLostDurationRatio: Double,
    val reasons: List<String>,
    val slowVisionFrameRatio: Double
) {
    fun getRecognitionMetadata(): JsonObject = buildJsonObject {
        // The JSON key differs from the property name, so readers of the metadata must use this
        // suffixed key.
        put("acceptedPoseFrameCountForQuality", acceptedPoseFrameCount)
        put("droppedPoseFrameRatio", droppedPoseFrameRatio)
        put("poseLostDurationRatio", poseLostDurationRatio)
        put("recognitionQualityLevel", level)
        // Each reason becomes a string primitive in list order; an empty list yields an empty
        // array.
        put("recognitionQualityReasons", JsonArray(reasons.map(::JsonPrimitive)))
        put("slowVisionFrameRatio", slowVisionFrameRatio)
    }
}
