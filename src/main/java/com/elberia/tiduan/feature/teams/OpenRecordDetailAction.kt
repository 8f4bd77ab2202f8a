/*
 * Wraps the view model as a record callback that forwards each record to openRecordDetail.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

private class OpenRecordDetailAction(
    private val viewModel: TeamCheckInDetailViewModel
) : (TiduanExerciseRecordView) -> Unit {
    override fun invoke(record: TiduanExerciseRecordView) = viewModel.openRecordDetail(record)
}
