/*
 * Maps the two wire strings hard_deleted and soft_deleted to their constants. The unknown constant
 * is not in the map and is passed separately as the fallback value.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

object TiduanCheckInPlanDeleteModeSerializer : TiduanUnknownEnumSerializer<TiduanCheckInPlanDeleteMode>(
    serialName = "TiduanCheckInPlanDeleteMode",
    values = mapOf(
        "hard_deleted" to TiduanCheckInPlanDeleteMode.hard_deleted,
        "soft_deleted" to TiduanCheckInPlanDeleteMode.soft_deleted,
    ),
    unknown = TiduanCheckInPlanDeleteMode.unknown,
)
