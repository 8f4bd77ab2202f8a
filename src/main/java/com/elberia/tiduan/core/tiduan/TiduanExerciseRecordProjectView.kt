/*
 * Project summary inside an exercise record; only id and name have no default, so decoding
 * requires them.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanExerciseRecordProjectView(
  val allowNegativeResultValue: Boolean = false,
  val iconPreset: TiduanExerciseIconPresetView? = null,
  val id: String,
  val name: String,
)
