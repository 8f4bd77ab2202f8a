/*
 * A record callback that forwards each record to withdrawRecordReport on the held view model.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

private class WithdrawRecordReportAction(
    private val viewModel: TeamCheckInDetailViewModel
) : (TiduanExerciseRecordView) -> Unit {
    override fun invoke(record: TiduanExerciseRecordView) = viewModel.withdrawRecordReport(record)
}
