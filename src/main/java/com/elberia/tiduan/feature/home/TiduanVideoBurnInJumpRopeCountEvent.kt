/*
 * One count sample: the count reached at elapsedMs after the visible start.
 */
package com.elberia.tiduan.feature.home

data class TiduanVideoBurnInJumpRopeCountEvent(
    val count: Int,
    val elapsedMs: Double
)
