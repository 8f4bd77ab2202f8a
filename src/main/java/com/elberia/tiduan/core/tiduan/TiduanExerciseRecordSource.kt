/*
 * How a record was entered; unknown is the serializer's fallback value.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = TiduanExerciseRecordSourceSerializer::class)
enum class TiduanExerciseRecordSource {
  manual,
  ai_recognition,
  unknown,
}
