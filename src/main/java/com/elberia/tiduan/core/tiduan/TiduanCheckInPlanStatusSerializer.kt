/*
 * Gives TiduanUnknownEnumSerializer wire strings for active and inactive only, passing unknown
 * separately as its unknownValue.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

object TiduanCheckInPlanStatusSerializer : TiduanUnknownEnumSerializer<TiduanCheckInPlanStatus>(
  name = "TiduanCheckInPlanStatus",
  values = mapOf(
    "active" to TiduanCheckInPlanStatus.active,
    "inactive" to TiduanCheckInPlanStatus.inactive,
  ),
  unknownValue = TiduanCheckInPlanStatus.unknown,
)
