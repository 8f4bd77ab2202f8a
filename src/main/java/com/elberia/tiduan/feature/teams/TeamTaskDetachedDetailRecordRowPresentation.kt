/*
 * One record row with its ids, resolved name, summary text and raw recordedAt string.
 */
package com.elberia.tiduan.feature.teams

internal data class TeamTaskDetachedDetailRecordRowPresentation(
    val recordId: String,
    val userId: String,
    val displayName: String,
    val summaryText: String,
    val recordedAt: String,
)
