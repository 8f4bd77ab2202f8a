/*
 * Bundles a media kind and required title with an optional subtitle, cover and video for display.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordEditMediaPresentation(
    val coverMedia: ProfileRecordResolvedMedia?,
    val kind: ProfileRecordEditMediaKind,
    val subtitle: String?,
    val title: String,
    val videoMedia: ProfileRecordResolvedMedia?,
)
