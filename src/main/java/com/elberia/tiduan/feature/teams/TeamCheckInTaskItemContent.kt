/*
 * Renders one row of a lazy list of check-in task participants. Given an index, it takes the
 * participant at that position and looks up that user's exercise record in recordsByUserId. It
 * then draws a TeamCheckInTaskParticipantCard. The class is itself a composable function of
 * (LazyItemScope, Int), so the list can call it once per index. Each record callback is bound to
 * the row's record, and the two removal callbacks are also bound to the task scope and the task
 * id.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.elberia.tiduan.R
import com.elberia.tiduan.core.file.BatchResolvedFileView
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskParticipantView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import com.elberia.tiduan.core.tiduan.TiduanReportReason
import com.elberia.tiduan.core.tiduan.TiduanTeamExerciseRecordScope

/**
 * Index selects from items, and the record comes from the map keyed by participant.user.id, so
 * both collections must describe the same users for rows to appear.
 */
class TeamCheckInTaskItemContent(
    private val items: List<TiduanCheckInTaskParticipantView>,
    private val recordsByUserId: Map<String, TiduanExerciseRecordView>,
    private val team: TeamView,
    private val currentUserId: String,
    private val resolvedCovers: Map<String, BatchResolvedFileView>,
    private val task: TiduanCheckInTaskView,
    private val dateString: String,
    private val onOpenRecordDetail: (TiduanExerciseRecordView) -> Unit,
    private val onDeleteRecord: (TiduanExerciseRecordView) -> Unit,
    private val onRemoveOwnRecordTarget: (TiduanExerciseRecordView, TiduanTeamExerciseRecordScope, String?) -> Unit,
    private val onRemoveRecordTarget: (TiduanExerciseRecordView, TiduanTeamExerciseRecordScope, String?) -> Unit,
    private val onReportRecord: (TiduanExerciseRecordView, TiduanReportReason) -> Unit,
    private val onWithdrawReport: (TiduanExerciseRecordView) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Index must be within the bounds of items, because List.get throws for any position
        // outside them.
        val participant = items[index]
        // Participants without a record for this task render nothing.
        val record = recordsByUserId[participant.user.id] ?: return
        // Each wrapper lambda is remembered, keyed on the outer callback and the record, plus the
        // task for the two removal wrappers. The card therefore receives the same lambda instance
        // across recompositions until one of those keys changes. Both removal paths pass
        // TiduanTeamExerciseRecordScope.task with task.id and differ only in which outer callback
        // they reach. The report wrapper forwards the chosen reason together with the record.
        TeamCheckInTaskParticipantCard(
            displayName = team.recordDisplayName(participant.user.id, participant.user.name),
            subtitle = participant.user.email,
            presentation = team.checkInRecordCardPresentation(
                currentUserId = currentUserId,
                record = record,
                scoreCaption = stringResource(
                    R.string.team_check_in_detail_free_record_subtitle,
                    record.project.name,
                    record.projectVariant.name,
                ),
                timeText = formatIsoTimeOnly(record.recordedAt),
            ),
            coverUrl = record.coverUrl(resolvedCovers),
            statusText = participantTaskStatusText(
                task = task,
                participant = participant,
                record = record,
                currentUserId = currentUserId,
            ),
            dateString = dateString,
            record = record,
            onOpenRecordDetail = remember(onOpenRecordDetail, record) {
                { onOpenRecordDetail(record) }
            },
            onDeleteRecord = remember(onDeleteRecord, record) {
                { onDeleteRecord(record) }
            },
            onRemoveOwnRecord = remember(onRemoveOwnRecordTarget, record, task) {
                { onRemoveOwnRecordTarget(record, TiduanTeamExerciseRecordScope.task, task.id) }
            },
            onRemoveRecord = remember(onRemoveRecordTarget, record, task) {
                { onRemoveRecordTarget(record, TiduanTeamExerciseRecordScope.task, task.id) }
            },
            onReportRecord = remember(onReportRecord, record) {
                { reason: TiduanReportReason -> onReportRecord(record, reason) }
            },
            onWithdrawReport = remember(onWithdrawReport, record) {
                { onWithdrawReport(record) }
            },
        )
    }
}
