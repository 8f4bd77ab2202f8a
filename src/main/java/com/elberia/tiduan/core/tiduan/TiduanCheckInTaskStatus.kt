/*
 * Task status enum whose wire format TiduanCheckInTaskStatusSerializer handles.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = TiduanCheckInTaskStatusSerializer::class)
enum class TiduanCheckInTaskStatus {
    active,
    ended,
    unknown,
}
