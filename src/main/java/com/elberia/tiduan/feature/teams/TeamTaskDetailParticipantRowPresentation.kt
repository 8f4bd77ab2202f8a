/*
 * Holds one completed participant row with the user's best record, resolved display name and
 * current-user flag.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskRecordSummaryView

data class TeamTaskDetailParticipantRowPresentation(
    val participantId: String,
    val userId: String,
    val displayName: String,
    val record: TiduanCheckInTaskRecordSummaryView,
    val isCurrentUser: Boolean,
)
