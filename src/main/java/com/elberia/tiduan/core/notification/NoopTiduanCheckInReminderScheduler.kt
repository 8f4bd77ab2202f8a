/*
 * Implements the reminder scheduler contract with methods that do nothing and return Unit, so
 * every scheduling, bulk-scheduling and due-reminder call is accepted and ignored without touching
 * storage, alarms or notifications.
 */
package com.elberia.tiduan.core.notification

import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.tiduan.TiduanCurrentCheckInTaskView

object NoopTiduanCheckInReminderScheduler : TiduanCheckInReminderScheduler {
    override suspend fun scheduleTeamReminders(
        userId: String,
        team: TeamView,
        tasks: List<TiduanCurrentCheckInTaskView>,
        localDate: String?,
    ) = Unit

    override suspend fun scheduleAllTeamReminders(
        userId: String,
        entries: List<TiduanCheckInReminderTeamTasks>,
        localDate: String?,
    ) = Unit

    override suspend fun handleDueReminder(snapshotKey: String) = Unit
}
