/*
 * Serializable integer height and width for an exercise cover focus image.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class ExerciseCoverFocusImageSize(
    val height: Int,
    val width: Int
)
