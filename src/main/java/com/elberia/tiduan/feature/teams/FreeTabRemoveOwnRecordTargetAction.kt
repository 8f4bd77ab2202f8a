/*
 * Binds one record to the own-record removal handler as a no-argument action, always passing the
 * free scope and null as the third argument.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import com.elberia.tiduan.core.tiduan.TiduanTeamExerciseRecordScope

internal class FreeTabRemoveOwnRecordTargetAction(
    private val onRemoveOwnRecordTarget: (TiduanExerciseRecordView, TiduanTeamExerciseRecordScope, String?) -> Unit,
    private val record: TiduanExerciseRecordView,
) : () -> Unit {
    override fun invoke() {
        onRemoveOwnRecordTarget(record, TiduanTeamExerciseRecordScope.free, null)
    }
}
