/*
 * Check-in plan periods, decoded through TiduanCheckInPlanPeriodSerializer; unknown sits beside
 * the four real periods.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = TiduanCheckInPlanPeriodSerializer::class)
enum class TiduanCheckInPlanPeriod {
  daily,
  weekly,
  weekday,
  weekend,
  unknown;

  companion object {
    /**
     * Leaves out unknown, so it lists only real periods.
     */
    val knownEntries: List<TiduanCheckInPlanPeriod> = listOf(daily, weekly, weekday, weekend)
  }
}
