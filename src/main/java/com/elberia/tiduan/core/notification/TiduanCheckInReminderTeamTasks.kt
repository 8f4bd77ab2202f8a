/*
 * Pairs a team with its current check-in tasks so both travel as one value.
 */
package com.elberia.tiduan.core.notification

import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.tiduan.TiduanCurrentCheckInTaskView

data class TiduanCheckInReminderTeamTasks(
    val team: TeamView,
    val tasks: List<TiduanCurrentCheckInTaskView>,
)
