/*
 * Bundles the combined project title with completed-participant rows and record rows.
 */
package com.elberia.tiduan.feature.teams

internal data class TeamTaskDetachedDetailPresentation(
    val projectTitle: String,
    val completedParticipants: List<TeamTaskDetachedDetailParticipantRowPresentation>,
    val recordRows: List<TeamTaskDetachedDetailRecordRowPresentation>,
)
