/*
 * Pairs a candidate id and selection flag with the row it shows.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordEditTargetCandidatePresentation(
    val id: String,
    val isSelected: Boolean,
    val row: ProfileRecordTargetRowPresentation,
)
