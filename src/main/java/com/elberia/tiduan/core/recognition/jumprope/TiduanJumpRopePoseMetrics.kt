/*
 * Bundles one pose's vertical positions, scale, bounds, quality and support level into an
 * immutable value; knee, foot and lower-body values are nullable, so readers must handle their
 * absence.
 */
package com.elberia.tiduan.core.recognition.jumprope

data class TiduanJumpRopePoseMetrics(
    val bodyCenterY: Double,
    val bodyHeight: Double,
    val bounds: TiduanPoseBounds,
    val centerX: Double,
    val countingScaleHeight: Double,
    val footCenterY: Double,
    val hipCenterY: Double,
    val leftFootY: Double?,
    val leftKneeY: Double?,
    val lowerBodyHeight: Double?,
    val motionCenterY: Double,
    val poseSupport: TiduanJumpRopePoseSupport,
    val quality: Double,
    val rightFootY: Double?,
    val rightKneeY: Double?,
    val scaleSource: TiduanJumpRopeScaleSource,
)
