/*
 * Binds one record to the open-detail handler as a no-argument action, so a row can call it
 * directly.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

internal class FreeTabOpenRecordDetailAction(
    private val onOpenRecordDetail: (TiduanExerciseRecordView) -> Unit,
    private val record: TiduanExerciseRecordView,
) : () -> Unit {
    override fun invoke() {
        onOpenRecordDetail(record)
    }
}
