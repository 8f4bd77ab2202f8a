/*
 * Binds one record to the delete handler as a no-argument action, so a row can call it directly.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

internal class FreeTabDeleteRecordAction(
    private val onDeleteRecord: (TiduanExerciseRecordView) -> Unit,
    private val record: TiduanExerciseRecordView,
) : () -> Unit {
    override fun invoke() {
        onDeleteRecord(record)
    }
}
