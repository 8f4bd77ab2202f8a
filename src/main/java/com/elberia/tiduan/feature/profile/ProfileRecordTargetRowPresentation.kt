/*
 * Display data for one record target row; its leading grid, text and icon are optional.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordTargetRowPresentation(
    val iconAsset: String?,
    val leadingGrid: ProfileRecordTargetLeadingGridPresentation?,
    val leadingKind: ProfileRecordTargetLeadingKind,
    val leadingText: String?,
    val subtitle: String,
    val title: String
)
