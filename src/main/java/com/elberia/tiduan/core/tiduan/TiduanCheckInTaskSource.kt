/*
 * Task source enum whose wire format TiduanCheckInTaskSourceSerializer handles.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = TiduanCheckInTaskSourceSerializer::class)
enum class TiduanCheckInTaskSource {
    manual,
    plan,
    unknown,
}
