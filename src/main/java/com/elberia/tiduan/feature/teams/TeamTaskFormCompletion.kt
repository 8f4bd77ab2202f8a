/*
 * Reports a finished form's action together with the resulting task.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView

data class TeamTaskFormCompletion(
    val action: TeamTaskFormAction,
    val task: TiduanCheckInTaskView,
)
