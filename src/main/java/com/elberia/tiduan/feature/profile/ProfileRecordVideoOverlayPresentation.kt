/*
 * Holds an overlay's title, a nullable subtitle and a progress-visibility flag.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordVideoOverlayPresentation(
    val showsProgress: Boolean,
    val subtitle: String?,
    val title: String,
)
