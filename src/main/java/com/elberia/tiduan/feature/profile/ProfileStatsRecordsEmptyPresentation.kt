/*
 * Immutable title and description text pair for an empty records view.
 */
package com.elberia.tiduan.feature.profile

data class ProfileStatsRecordsEmptyPresentation(
    val description: String,
    val title: String,
)
