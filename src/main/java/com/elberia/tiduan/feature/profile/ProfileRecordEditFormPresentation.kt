/*
 * Holds ready-to-display text for the record edit form, plus a flag for showing the personal-best
 * badge.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordEditFormPresentation(
    val noteCounterText: String,
    val noteLabel: String,
    val personalBestBadgeText: String,
    val scoreLabel: String,
    val showsPersonalBestBadge: Boolean,
    val subtitle: String,
    val title: String,
)
