/*
 * A list of member cells plus one accessibility label for the whole grid.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordTargetLeadingGridPresentation(
    val accessibilityLabel: String,
    val cells: List<ProfileRecordTargetLeadingGridCellPresentation>
)
