/*
 * Defines four score-average scope values, serialized through a dedicated custom serializer class.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = TiduanCheckInScoreAverageScopeSerializer::class)
enum class TiduanCheckInScoreAverageScope {
    all,
    female,
    male,
    unknown,
}
