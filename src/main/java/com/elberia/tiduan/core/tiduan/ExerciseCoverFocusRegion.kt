package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/**
 * 一个首页封面锚点区域（如脸/身体主体框）。
 *
 * 作用：可序列化的数据类，承载区域的坐标、尺寸与置信度。
 * 对外：供 [ExerciseCoverFocusMetadata] 嵌套使用。
 */
@Serializable
data class ExerciseCoverFocusRegion(
    val confidence: Double,
    val height: Double,
    val width: Double,
    val x: Double,
    val y: Double
)
