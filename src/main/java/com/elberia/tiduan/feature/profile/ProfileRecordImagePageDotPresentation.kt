/*
 * Holds whether one page indicator dot is the selected one.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordImagePageDotPresentation(
    val isSelected: Boolean,
)
