/*
 * Binds one record to the open-detail handler as a no-argument action for the task tab's rows.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

internal class TaskTabOpenRecordDetailAction(
    private val onOpenRecordDetail: (TiduanExerciseRecordView) -> Unit,
    private val record: TiduanExerciseRecordView,
) : () -> Unit {
    override fun invoke() {
        onOpenRecordDetail(record)
    }
}
