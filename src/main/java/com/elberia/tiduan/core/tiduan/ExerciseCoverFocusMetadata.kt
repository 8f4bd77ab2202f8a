package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/**
 * 练习封面缩放锚点的版本化元数据对象。
 *
 * 作用：承载身体框、脸部框、坐标空间、图片尺寸与来源等封面锚点数据。
 */
@Serializable
data class ExerciseCoverFocusMetadata(
    val body: ExerciseCoverFocusRegion? = null,
    val coordinateSpace: String,
    val face: ExerciseCoverFocusRegion? = null,
    val imageSize: ExerciseCoverFocusImageSize,
    val source: String,
    val version: Int
)
