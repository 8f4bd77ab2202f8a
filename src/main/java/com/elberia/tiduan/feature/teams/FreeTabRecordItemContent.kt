/*
 * Renders one row of a team's free check-in record list from a list index. It reads the record at
 * that index, looks up its cover in the pre-resolved cover map, and asks the team for the card
 * presentation. It then hands that presentation to TeamCheckInRecordRow. Each row callback is a
 * small action object that binds the record to a list-level handler, and each is remembered per
 * handler and record.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.elberia.tiduan.R
import com.elberia.tiduan.core.file.BatchResolvedFileView
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import com.elberia.tiduan.core.tiduan.TiduanReportReason
import com.elberia.tiduan.core.tiduan.TiduanTeamExerciseRecordScope

/**
 * Holds the whole list and every handler, so the per-item invoke only needs an index.
 * currentUserId is passed on to checkInRecordCardPresentation together with each record.
 */
class FreeTabRecordItemContent(
    private val items: List<TiduanExerciseRecordView>,
    private val resolvedCovers: Map<String, BatchResolvedFileView>,
    private val team: TeamView,
    private val currentUserId: String,
    private val onOpenRecordDetail: (TiduanExerciseRecordView) -> Unit,
    private val onDeleteRecord: (TiduanExerciseRecordView) -> Unit,
    private val onRemoveOwnRecordTarget: (TiduanExerciseRecordView, TiduanTeamExerciseRecordScope, String?) -> Unit,
    private val onRemoveRecordTarget: (TiduanExerciseRecordView, TiduanTeamExerciseRecordScope, String?) -> Unit,
    private val onReportRecord: (TiduanExerciseRecordView, TiduanReportReason) -> Unit,
    private val onWithdrawReport: (TiduanExerciseRecordView) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so callers must pass an index
        // in 0 until items.size.
        val record = items[index]
        val coverUrl = record.coverUrl(resolvedCovers)
        // The score caption is the subtitle resource formatted with the project name and then the
        // variant name. The time text comes from recordedAt. Both reach the presentation builder
        // as finished strings.
        val cardPresentation = team.checkInRecordCardPresentation(
            currentUserId = currentUserId,
            record = record,
            scoreCaption = stringResource(
                R.string.team_check_in_detail_free_record_subtitle,
                record.project.name,
                record.projectVariant.name,
            ),
            timeText = formatIsoTimeOnly(record.recordedAt),
        )
        // Each callback is remembered with its handler and the record as keys. Recomposing with
        // the same pair reuses the same action instance, and a new record or handler creates a new
        // one.
        TeamCheckInRecordRow(
            coverUrl = coverUrl,
            presentation = cardPresentation,
            onClick = remember(onOpenRecordDetail, record) {
                FreeTabOpenRecordDetailAction(onOpenRecordDetail, record)
            },
            onDeleteRecord = remember(onDeleteRecord, record) {
                FreeTabDeleteRecordAction(onDeleteRecord, record)
            },
            onRemoveOwnRecordTarget = remember(onRemoveOwnRecordTarget, record) {
                // Both remove actions fix the scope to free and pass null as the third argument,
                // so this row only ever removes the record from the free scope.
                FreeTabRemoveOwnRecordTargetAction(onRemoveOwnRecordTarget, record)
            },
            onRemoveRecordTarget = remember(onRemoveRecordTarget, record) {
                FreeTabRemoveRecordTargetAction(onRemoveRecordTarget, record)
            },
            onReportRecord = remember(onReportRecord, record) {
                // Report is the only action that takes an argument: the row supplies the reason,
                // and the action pairs it with the bound record.
                FreeTabReportRecordAction(onReportRecord, record)
            },
            onWithdrawReport = remember(onWithdrawReport, record) {
                FreeTabWithdrawReportAction(onWithdrawReport, record)
            },
            removeTargetMessage =
                "\u79fb\u9664\u540e\uff0c\u8fd9\u6761\u8bb0\u5f55\u4e0d\u4f1a\u518d\u663e\u793a\u5728\u56e2\u961f\u81ea\u7531\u6253\u5361\u4e2d\uff0c\u4f46\u8bb0\u5f55\u672c\u8eab\u4ecd\u4f1a\u4fdd\u7559\u3002",
            removeTargetTitle =
                "\u628a\u8bb0\u5f55\u79fb\u51fa\u56e2\u961f\u81ea\u7531\u6253\u5361\uff1f",
        )
    }
}
