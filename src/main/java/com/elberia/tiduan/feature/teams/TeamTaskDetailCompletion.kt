/*
 * Holds one check-in task; data-class equality compares that task.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView

data class TeamTaskDetailCompletion(
    val task: TiduanCheckInTaskView,
)
