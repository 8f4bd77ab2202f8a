/*
 * Binds one record to the record removal handler as a no-argument action, always passing the free
 * scope and null.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import com.elberia.tiduan.core.tiduan.TiduanTeamExerciseRecordScope

internal class FreeTabRemoveRecordTargetAction(
    private val onRemoveRecordTarget: (TiduanExerciseRecordView, TiduanTeamExerciseRecordScope, String?) -> Unit,
    private val record: TiduanExerciseRecordView,
) : () -> Unit {
    override fun invoke() {
        onRemoveRecordTarget(record, TiduanTeamExerciseRecordScope.free, null)
    }
}
