/*
 * Holds ready-to-render text, avatar and permission flags for one team check-in record card, so a
 * view needs no further lookups.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordCurrentUserReportView

data class TeamCheckInRecordCardPresentation(
    val recordId: String,
    val avatarUrl: String?,
    val displayName: String,
    val memberSubtitle: String?,
    val isCurrentUser: Boolean,
    val canDelete: Boolean,
    val canRemoveTarget: Boolean,
    val canReport: Boolean,
    val canShowSelfReportNotice: Boolean,
    val canViewReport: Boolean,
    val currentUserReport: TiduanExerciseRecordCurrentUserReportView?,
    val scoreCaption: String?,
    val scoreText: String?,
    val isPersonalBest: Boolean,
    val noteText: String?,
    val timeText: String,
    val accessibilityLabel: String,
) {
    /**
     * True when at least one of the five permission flags is set; when all are false the card has
     * no menu entries.
     */
    val hasMenuActions: Boolean
        get() = canDelete || canRemoveTarget || canReport || canShowSelfReportNotice || canViewReport
}
