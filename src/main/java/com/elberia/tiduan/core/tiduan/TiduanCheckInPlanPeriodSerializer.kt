/*
 * Hands TiduanUnknownEnumSerializer a map from wire strings to the four known periods, with keys
 * matching constant names, and unknown as unknownValue.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

object TiduanCheckInPlanPeriodSerializer : TiduanUnknownEnumSerializer<TiduanCheckInPlanPeriod>(
  name = "TiduanCheckInPlanPeriod",
  values = mapOf(
    "daily" to TiduanCheckInPlanPeriod.daily,
    "weekly" to TiduanCheckInPlanPeriod.weekly,
    "weekday" to TiduanCheckInPlanPeriod.weekday,
    "weekend" to TiduanCheckInPlanPeriod.weekend,
  ),
  unknownValue = TiduanCheckInPlanPeriod.unknown,
)
