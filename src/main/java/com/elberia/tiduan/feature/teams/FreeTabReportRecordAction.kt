/*
 * Binds one record to the report handler as a one-argument action, so the caller supplies only the
 * reason and the record is added.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import com.elberia.tiduan.core.tiduan.TiduanReportReason

internal class FreeTabReportRecordAction(
    private val onReportRecord: (TiduanExerciseRecordView, TiduanReportReason) -> Unit,
    private val record: TiduanExerciseRecordView,
) : (TiduanReportReason) -> Unit {
    override fun invoke(reason: TiduanReportReason) {
        onReportRecord(record, reason)
    }
}
