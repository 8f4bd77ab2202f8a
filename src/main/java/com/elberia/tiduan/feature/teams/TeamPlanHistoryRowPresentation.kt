/*
 * Holds the display texts for one plan history row; only remarkText may be null.
 */
package com.elberia.tiduan.feature.teams

internal data class TeamPlanHistoryRowPresentation(
    val projectTitle: String,
    val statusText: String,
    val remarkText: String?,
    val periodDeadlineText: String,
    val creatorText: String,
)
