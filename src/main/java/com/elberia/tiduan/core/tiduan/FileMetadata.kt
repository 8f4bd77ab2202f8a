/*
 * Serializable per-file metadata whose only field, exercise cover focus, defaults to null.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class FileMetadata(
    val exerciseCoverFocus: ExerciseCoverFocusMetadata? = null,
)
