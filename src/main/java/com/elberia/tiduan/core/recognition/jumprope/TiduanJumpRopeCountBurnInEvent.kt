/*
 * Pairs a count with an elapsed time in milliseconds.
 */
package com.elberia.tiduan.core.recognition.jumprope

data class TiduanJumpRopeCountBurnInEvent(
    val count: Int,
    val elapsedMs: Double,
)
