/*
 * Adapts the view model into a one-argument callback that passes each record to deleteRecord.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

private class DeleteRecordAction(
    private val viewModel: TeamCheckInDetailViewModel
) : (TiduanExerciseRecordView) -> Unit {
    override fun invoke(record: TiduanExerciseRecordView) = viewModel.deleteRecord(record)
}
