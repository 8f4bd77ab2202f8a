/*
 * Carries the aspect ratio used to lay out a record's media.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordMediaLayoutPresentation(
    val aspectRatio: Float,
)
