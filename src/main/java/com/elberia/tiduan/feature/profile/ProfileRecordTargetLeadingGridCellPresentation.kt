/*
 * One member's cell in a leading grid: id, glyph, optional avatar URL.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordTargetLeadingGridCellPresentation(
    val avatarUrl: String?,
    val glyph: String,
    val memberId: String
)
