/*
 * Groups the sorted completed participant rows with the count of participants still lacking a
 * record.
 */
package com.elberia.tiduan.feature.teams

data class TeamTaskDetailParticipantPresentation(
    val completedRows: List<TeamTaskDetailParticipantRowPresentation>,
    val pendingParticipantCount: Int,
)
