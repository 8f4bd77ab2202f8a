/*
 * Immutable trend summary texts for average, best and empty, each nullable.
 */
package com.elberia.tiduan.feature.profile

data class ProfileStatsTrendSummaryPresentation(
    val averageText: String?,
    val bestText: String?,
    val emptyText: String?,
)
