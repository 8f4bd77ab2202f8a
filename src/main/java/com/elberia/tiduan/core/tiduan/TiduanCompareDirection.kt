package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/**
 * Decoded through TiduanCompareDirectionSerializer; unknown has no wire string of its own.
 */
@Serializable(with = TiduanCompareDirectionSerializer::class)
enum class TiduanCompareDirection {
    higher_better,
    lower_better,
    unknown,
}
