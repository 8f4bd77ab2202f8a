package com.elberia.tiduan.feature.teams

/**
 * Text ready for display; remark and current-user completion are null when absent.
 */
data class TeamTaskHistoryRowPresentation(
    val projectTitle: String,
    val statusText: String,
    val remarkText: String?,
    val dateRangeText: String,
    val sourceText: String,
    val currentUserCompletionText: String?,
)
