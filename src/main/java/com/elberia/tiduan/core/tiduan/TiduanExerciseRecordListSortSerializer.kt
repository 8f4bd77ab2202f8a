/*
 * Maps wire names to sort values through knownValues and hands unknownValue to the base serializer
 * as the fallback, so unknown itself has no wire name.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

object TiduanExerciseRecordListSortSerializer : TiduanUnknownEnumSerializer<TiduanExerciseRecordListSort>(
  serialName = "TiduanExerciseRecordListSort",
  knownValues = mapOf(
    "recorded_desc" to TiduanExerciseRecordListSort.recorded_desc,
    "best" to TiduanExerciseRecordListSort.best,
  ),
  unknownValue = TiduanExerciseRecordListSort.unknown,
)
