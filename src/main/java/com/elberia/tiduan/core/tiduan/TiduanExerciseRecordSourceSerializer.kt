/*
 * Maps wire names to source values through knownValues and gives unknownValue to the base
 * serializer as the fallback, so unknown has no wire name.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

object TiduanExerciseRecordSourceSerializer : TiduanUnknownEnumSerializer<TiduanExerciseRecordSource>(
  serialName = "TiduanExerciseRecordSource",
  knownValues = mapOf(
    "manual" to TiduanExerciseRecordSource.manual,
    "ai_recognition" to TiduanExerciseRecordSource.ai_recognition,
  ),
  unknownValue = TiduanExerciseRecordSource.unknown,
)
