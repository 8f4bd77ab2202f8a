/*
 * Plan status whose unknown constant has no wire string mapped to it.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = TiduanCheckInPlanStatusSerializer::class)
enum class TiduanCheckInPlanStatus {
  active,
  inactive,
  unknown,
}
