/*
 * Bundles the parts the burn-in overlay can draw with the mapper that converts playback time to
 * source time.
 */
package com.elberia.tiduan.feature.home

internal data class TiduanVideoBurnInOverlayMetadata(
    val appInfo: TiduanVideoBurnInAppInfo?,
    val jumpRopeCount: TiduanVideoBurnInJumpRopeCount?,
    val timeMapper: TiduanVideoBurnInTimeMapper,
    val timer: TiduanVideoBurnInTimer?,
) {
    /**
     * True when at least one of app info, count or timer is present.
     */
    val hasRenderableOverlay: Boolean
        get() = appInfo != null || jumpRopeCount != null || timer != null
}
