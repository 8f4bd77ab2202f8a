/*
 * Holds preview overlay texts: an optional jump-rope count and a timer string that is always
 * present.
 */
package com.elberia.tiduan.feature.home

internal data class TiduanVideoPreviewOverlayPresentation(
    val jumpRopeCountText: String?,
    val timerText: String,
)
