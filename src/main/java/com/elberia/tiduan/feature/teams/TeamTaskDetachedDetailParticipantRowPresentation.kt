/*
 * Holds the ids and resolved display name for one completed-participant row.
 */
package com.elberia.tiduan.feature.teams

internal data class TeamTaskDetachedDetailParticipantRowPresentation(
    val participantId: String,
    val userId: String,
    val displayName: String,
)
