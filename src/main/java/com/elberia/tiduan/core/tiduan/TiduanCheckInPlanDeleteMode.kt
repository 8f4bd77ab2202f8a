/*
 * Delete modes decoded through a custom serializer, with unknown as the fallback constant.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = TiduanCheckInPlanDeleteModeSerializer::class)
enum class TiduanCheckInPlanDeleteMode {
    hard_deleted,
    soft_deleted,
    unknown,
}
