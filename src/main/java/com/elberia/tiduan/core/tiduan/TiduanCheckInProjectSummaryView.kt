/*
 * Serializable check-in project summary where only id and name are required and recordMediaType
 * defaults to video.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanCheckInProjectSummaryView(
  val allowNegativeResultValue: Boolean = false,
  val iconPreset: TiduanExerciseIconPresetView? = null,
  val id: String,
  val name: String,
  val recordMediaType: String = "video",
  val resultUnitCode: String? = null,
)
