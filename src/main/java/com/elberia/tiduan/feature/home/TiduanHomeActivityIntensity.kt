/*
 * Ordered intensity levels for an activity day, from None up to VeryHigh.
 */
package com.elberia.tiduan.feature.home

enum class TiduanHomeActivityIntensity {
    None,
    Low,
    Medium,
    High,
    VeryHigh,
}
