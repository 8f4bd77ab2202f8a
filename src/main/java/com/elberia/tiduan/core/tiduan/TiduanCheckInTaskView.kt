/*
 * Holds one check-in task as an immutable serializable value that bundles its creator, team,
 * project, participants, record summaries and progress; dates, timestamps and the timezone stay
 * plain strings that nothing here parses or checks.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/**
 * Every property lacks a default, so even the nullable planId and reminder times must be present
 * when decoding. selectedParticipantCount is stored apart from both participant lists, and nothing
 * keeps them consistent.
 */
@Serializable
data class TiduanCheckInTaskView(
    val createdAt: String,
    val creator: TiduanCheckInUserView,
    val endDate: String,
    val endReminderTime: String?,
    val id: String,
    val participantMode: TiduanCheckInParticipantMode,
    val participants: List<TiduanCheckInTaskParticipantView>,
    val participantUserIds: List<String>,
    val planId: String?,
    val progress: TiduanCheckInTaskProgressView,
    val project: TiduanCheckInProjectSummaryView,
    val projectVariant: TiduanCheckInProjectVariantSummaryView,
    val records: List<TiduanCheckInTaskRecordSummaryView>,
    val requiresMediaEvidence: Boolean,
    val selectedParticipantCount: Int,
    val source: TiduanCheckInTaskSource,
    val startDate: String,
    val startReminderTime: String?,
    val status: TiduanCheckInTaskStatus,
    val team: TiduanCheckInTeamView,
    val timezone: String,
    val title: String,
    val updatedAt: String,
)
