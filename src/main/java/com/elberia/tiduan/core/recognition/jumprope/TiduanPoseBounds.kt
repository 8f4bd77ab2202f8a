/*
 * Holds an axis-aligned box by its coordinate limits, deriving center, width and height.
 */
package com.elberia.tiduan.core.recognition.jumprope

data class TiduanPoseBounds(
    val maxX: Double,
    val maxY: Double,
    val minX: Double,
    val minY: Double
) {
    val centerX: Double get() = (minX + maxX) / 2.0
    val width: Double get() = maxX - minX
    val height: Double get() = maxY - minY
}
