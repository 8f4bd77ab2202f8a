/*
 * Binds one record to the withdraw-report handler as a no-argument action, so a row can call it
 * directly.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

internal class FreeTabWithdrawReportAction(
    private val onWithdrawReport: (TiduanExerciseRecordView) -> Unit,
    private val record: TiduanExerciseRecordView,
) : () -> Unit {
    override fun invoke() {
        onWithdrawReport(record)
    }
}
