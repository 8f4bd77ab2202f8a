/*
 * Declares the scheduling contract for check-in reminders: batch scheduling across teams,
 * scheduling one team's current check-in tasks, and handling a due reminder by snapshot key.
 */
package com.elberia.tiduan.core.notification

import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.tiduan.TiduanCurrentCheckInTaskView

interface TiduanCheckInReminderScheduler {
    /**
     * localDate defaults to null, so callers may omit it.
     */
    suspend fun scheduleAllTeamReminders(
        userId: String,
        entries: List<TiduanCheckInReminderTeamTasks>,
        localDate: String? = null,
    )

    suspend fun scheduleTeamReminders(
        userId: String,
        team: TeamView,
        tasks: List<TiduanCurrentCheckInTaskView>,
        localDate: String? = null,
    )

    suspend fun handleDueReminder(snapshotKey: String)
}
