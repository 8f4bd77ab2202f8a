/*
 * Bundles the view model into a two-argument callback that hands a record and the chosen report
 * reason to reportRecord.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import com.elberia.tiduan.core.tiduan.TiduanReportReason

private class ReportRecordAction(
    private val viewModel: TeamCheckInDetailViewModel
) : (TiduanExerciseRecordView, TiduanReportReason) -> Unit {
    override fun invoke(record: TiduanExerciseRecordView, reason: TiduanReportReason) {
        viewModel.reportRecord(record, reason)
    }
}
