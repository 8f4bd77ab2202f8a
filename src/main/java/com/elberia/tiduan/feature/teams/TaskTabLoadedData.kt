/*
 * Bundles one check-in task with its list of exercise records as a single loaded value.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

internal data class TaskTabLoadedData(
    val records: List<TiduanExerciseRecordView>,
    val task: TiduanCheckInTaskView
)
