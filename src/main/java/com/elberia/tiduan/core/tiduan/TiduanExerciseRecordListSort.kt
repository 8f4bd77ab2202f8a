/*
 * Sort orders a record list can request; unknown is the serializer's fallback value.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = TiduanExerciseRecordListSortSerializer::class)
enum class TiduanExerciseRecordListSort {
  recorded_desc,
  best,
  unknown,
}
