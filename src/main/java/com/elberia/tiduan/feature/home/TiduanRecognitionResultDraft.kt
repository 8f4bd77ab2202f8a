/*
 * Carries, as one value, what a recognition run yields for a record: its source, numeric result,
 * two JSON metadata objects, millisecond timings, an optional target jump count and burn-in
 * events.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCountBurnInEvent
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordSource
import kotlinx.serialization.json.JsonObject

data class TiduanRecognitionResultDraft(
    val recordSource: TiduanExerciseRecordSource,
    val resultValue: Double,
    val rawVideoMetadata: JsonObject,
    val recognitionMetadata: JsonObject,
    val exerciseDurationMs: Long,
    val prepareCountdownMs: Long,
    val targetJumpCount: Int?,
    val timerVisibleStartMs: Long,
    val jumpRopeCountBurnInEvents: List<TiduanJumpRopeCountBurnInEvent>,
)
