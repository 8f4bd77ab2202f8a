/*
 * Tests TiduanCheckInLocalReminderScheduler against Robolectric's shadow AlarmManager and
 * NotificationManager, with a real DataStore. For each user, date and reminder type (start or
 * end), scheduling stores one JSON snapshot of the open tasks under
 * tiduan.checkInReminder.snapshot.<user>.<date>.<type>. It also sets one alarm, at the earliest
 * start time or the latest end time, in Asia/Shanghai. Rescheduling one team replaces only that
 * team's tasks in the shared snapshots. handleDueReminder reads a snapshot by key, posts one
 * notification, then clears that snapshot and its alarm.
 */
package com.elberia.tiduan.core.notification

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.test.core.app.ApplicationProvider
import com.elberia.tiduan.core.team.TeamMemberLimitTier
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.tiduan.TiduanCheckInProjectSummaryView
import com.elberia.tiduan.core.tiduan.TiduanCheckInProjectVariantSummaryView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskParticipantView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskProgressView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskSource
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskStatus
import com.elberia.tiduan.core.tiduan.TiduanCheckInUserView
import com.elberia.tiduan.core.tiduan.TiduanCurrentCheckInTaskView
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * The local reminder scheduler on Robolectric's AlarmManager and NotificationManager, with a real
 * preferences DataStore in a temporary folder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TiduanCheckInLocalReminderSchedulerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val application: Application = ApplicationProvider.getApplicationContext()
    /**
     * The DataStore gets its own scope on IO, with a SupervisorJob; tearDown cancels it so the
     * store's work ends with the test.
     */
    private val storeScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private lateinit var dataStore: DataStore<Preferences>
    private lateinit var scheduler: TiduanCheckInLocalReminderScheduler

    /**
     * These are getters, so every read queries the shadow again and sees the alarms and
     * notifications as they are at that moment.
     */
    private val alarms get() = shadowOf(application.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notifications get() = shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun setUp() {
        // The permission is granted for every test; one test later revokes it to show that
        // reminders are dropped.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // newFile only reserves a unique path in the temporary folder. The file is deleted at
        // once, so DataStore starts with nothing stored.
        dataStore = PreferenceDataStoreFactory.create(scope = storeScope) { folder.newFile("reminders.preferences_pb").also { it.delete() } }
        scheduler = TiduanCheckInLocalReminderScheduler(application, dataStore, Json, TiduanNotificationRepository(application))
    }

    @After
    fun tearDown() {
        storeScope.cancel()
    }

    @Test
    fun startAlarmAtEarliestTimeAndEndAlarmAtLatestForOpenActiveTasksOnly() = runBlocking {
        // The user id comes padded with spaces. Stored keys still match the prefix for plain u1,
        // so the id is trimmed.
        scheduler.scheduleAllTeamReminders(
            userId = " u1 ",
            entries = listOf(
                TiduanCheckInReminderTeamTasks(
                    team("t1", "Alpha"),
                    listOf(
                        task("a", "跳绳", "09:00", "20:00"),
                        task("b", "仰卧起坐", "08:00", "21:00"),
                        task("done", "深蹲", "07:00", "22:00", completedAt = "2099-06-01T00:10:00Z"),
                        task("ended", "俯卧撑", "07:00", "22:00", status = TiduanCheckInTaskStatus.ended),
                        task("loose", "开合跳", "7:00", null),
                    ),
                ),
            ),
            localDate = Date,
        )

        // The start alarm is 08:00, the earlier of b's 08:00 and a's 09:00. The end alarm is
        // 21:00, the later of 20:00 and 21:00. done is left out for being completed, ended for its
        // status, and loose, with time 7:00 and no end time, is left out entirely.
        assertEquals(listOf(at("08:00"), at("21:00")), alarms.map { it.triggerAtTime }.sorted())
        // Both snapshots list b before a, although a comes first in the input and a's end time is
        // the earlier one.
        assertEquals(listOf("b", "a"), storedSnapshots().getValue("start").tasks.map { it.taskId })
        assertEquals(listOf("b", "a"), storedSnapshots().getValue("end").tasks.map { it.taskId })
    }

    @Test
    fun rescheduleCancelsRemindersMissingOnTheDateAndKeepsOtherDates() = runBlocking {
        scheduler.scheduleAllTeamReminders(
            "u1",
            listOf(TiduanCheckInReminderTeamTasks(team("t1", "Alpha"), listOf(task("a", "跳绳", "08:00", "20:00"), task("c", "跳绳", "10:00", null, date = OtherDate)))),
            Date,
        )
        // Three alarms: start and end on Date, plus a start on OtherDate for c, which has no end
        // time. A task dated another day gets its own snapshot under that date, even though
        // localDate is Date.
        assertEquals(3, alarms.size)

        // The second run for Date removes a's end time and leaves c out.
        scheduler.scheduleAllTeamReminders(
            "u1",
            listOf(TiduanCheckInReminderTeamTasks(team("t1", "Alpha"), listOf(task("a", "跳绳", "08:00", null)))),
            Date,
        )

        // The end alarm on Date is cancelled, and Date's start stays at 08:00. OtherDate's start
        // alarm survives even though c is missing from the new list.
        assertEquals(listOf(at("08:00"), at("10:00", OtherDate)), alarms.map { it.triggerAtTime }.sorted())
        // Read back through storedKeys, keys have the form <date>.<type>.
        assertEquals(setOf("$Date.start", "$OtherDate.start"), storedKeys())
    }

    @Test
    fun teamRescheduleReplacesOnlyThatTeamsTasksInSharedSnapshot() = runBlocking {
        scheduler.scheduleAllTeamReminders(
            "u1",
            listOf(
                TiduanCheckInReminderTeamTasks(team("t1", "Alpha"), listOf(task("a", "跳绳", "08:00", null))),
                TiduanCheckInReminderTeamTasks(team("t2", "Beta"), listOf(task("b", "跳绳", "09:00", null))),
            ),
            Date,
        )

        // a is replaced by a2 at 07:00 while Beta's b is kept. Only one alarm remains, moved to
        // 07:00, so the start alarm is replaced rather than added.
        scheduler.scheduleTeamReminders("u1", team("t1", "Alpha"), listOf(task("a2", "深蹲", "07:00", null)), Date)
        assertEquals(setOf("a2", "b"), storedSnapshots().getValue("start").tasks.map { it.taskId }.toSet())
        assertEquals(listOf(at("07:00")), alarms.map { it.triggerAtTime })
        // Beta moving later leaves the shared start reminder at Alpha's earlier time.
        scheduler.scheduleTeamReminders("u1", team("t2", "Beta"), listOf(task("b", "跳绳", "10:00", null)), Date)
        assertEquals(listOf(at("07:00")), alarms.map { it.triggerAtTime })

        // Clearing both teams, one at a time, empties the store and cancels the last alarm.
        scheduler.scheduleTeamReminders("u1", team("t2", "Beta"), emptyList(), Date)
        scheduler.scheduleTeamReminders("u1", team("t1", "Alpha"), emptyList(), Date)
        assertTrue(storedKeys().isEmpty())
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun dueAlarmPostsItsReminderOnceOnTheChannel() = runBlocking {
        scheduler.scheduleAllTeamReminders(
            "u1",
            listOf(TiduanCheckInReminderTeamTasks(team("t1", "Alpha"), listOf(task("a", "跳绳", "08:00", null), task("b", "仰卧起坐", "09:00", null)))),
            Date,
        )
        val stored = storedSnapshots().getValue("start")
        // There is a single alarm because no task has an end time. Its PendingIntent carries the
        // snapshot key as an extra.
        val snapshotKey = shadowOf(alarms.single().operation).savedIntent.getStringExtra("snapshotKey")!!
        // The key is built from the user id, the date and the type.
        assertEquals("tiduan.checkInReminder.snapshot.u1.$Date.start", snapshotKey)

        // Called twice, it still yields a single notification, because the first call removes the
        // snapshot the second would read.
        scheduler.handleDueReminder(snapshotKey)
        scheduler.handleDueReminder(snapshotKey)

        val notification = notifications.single()
        assertEquals("check_in_reminders", notification.channelId)
        // The channel has to exist on the NotificationManager, not only be named on the
        // notification.
        assertNotNull(application.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("check_in_reminders"))
        assertEquals("天天打卡", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The text equals the body built from the stored start snapshot.
        assertEquals(
            formatTiduanCheckInReminderBody(stored.tasks, "start"),
            notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString(),
        )
        assertTrue(alarms.isEmpty())
        assertTrue(storedKeys().isEmpty())
    }

    @Test
    fun withoutNotificationPermissionTheUsersRemindersAreDropped() = runBlocking {
        val entries = listOf(TiduanCheckInReminderTeamTasks(team("t1", "Alpha"), listOf(task("a", "跳绳", "08:00", "20:00"))))
        scheduler.scheduleAllTeamReminders("u1", entries, Date)
        // The permission is revoked after reminders already exist.
        shadowOf(application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)

        // Rescheduling the same entries without the permission removes the existing alarms and
        // snapshots instead of leaving them in place.
        scheduler.scheduleAllTeamReminders("u1", entries, Date)

        assertTrue(alarms.isEmpty())
        assertTrue(storedKeys().isEmpty())
    }

    @Test
    fun reminderBodyCountsOpenTasksAndNamesEachTeamOnce() {
        val tasks = listOf(
            taskSnapshot("a", "t1", "三年二班", "class", "跳绳"),
            taskSnapshot("b", "t1", "三年二班", "class", "跳绳"),
            taskSnapshot("c", "t2", "Alpha", "team", "深蹲"),
            taskSnapshot("d", "t2", "Alpha", "team", "仰卧起坐"),
            taskSnapshot("e", "t2", "Alpha", "team", "俯卧撑", completedAt = "2099-06-01T01:00:00Z"),
        )
        // start counts 4 open tasks, e being completed. Each team is named once, in input order.
        // The same project twice (a and b) is named once. The class-type team shows its bare name,
        // while the team-type one gets the 小队 suffix, and one team's projects are joined with 和.
        assertEquals("你今天有 4 个打卡任务：三年二班的跳绳打卡，Alpha小队的深蹲和仰卧起坐打卡。", formatTiduanCheckInReminderBody(tasks, "start"))
        // end counts only the open tasks: of c and e, only c is open, so the count is 1, and a
        // different sentence form is used.
        assertEquals("你今天还有 1 个打卡任务未完成：Alpha小队的深蹲打卡。", formatTiduanCheckInReminderBody(listOf(tasks[2], tasks[4]), "end"))
    }

    /**
     * Strips the prefix for user u1, leaving keys of the form <date>.<type>; keys of another user
     * would stay whole.
     */
    private suspend fun storedKeys(): Set<String> =
        dataStore.data.first().asMap().keys.map { it.name.removePrefix("tiduan.checkInReminder.snapshot.u1.") }.toSet()

    /**
     * Decodes each stored value as a snapshot and maps it by reminderType. associateBy keeps the
     * last snapshot of each type, so tests use this only when one date is stored.
     */
    private suspend fun storedSnapshots(): Map<String, TiduanCheckInReminderSnapshot> =
        dataStore.data.first().asMap().values.map { Json.decodeFromString(TiduanCheckInReminderSnapshot.serializer(), it as String) }
            .associateBy { it.reminderType }

    /**
     * Converts a date and a time in Asia/Shanghai, the tasks' timezone, to epoch milliseconds for
     * comparison with alarm trigger times.
     */
    private fun at(time: String, date: String = Date): Long =
        LocalDateTime.parse("${date}T$time").atZone(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli()

    private fun team(id: String, name: String) = TeamView(
        avatarFileId = null,
        avatarUrl = null,
        createdAt = "2099-01-01T00:00:00Z",
        creatorUserId = "u0",
        description = "",
        educationGrade = null,
        id = id,
        inviteCode = "CODE$id",
        inviteJoinEnabled = true,
        memberCheckinManagementEnabled = false,
        memberLimit = 30,
        memberLimitTier = TeamMemberLimitTier.free,
        members = emptyList(),
        name = name,
        schoolName = null,
        teamType = TeamType.team,
        updatedAt = "2099-01-01T00:00:00Z",
    )

    /**
     * Builds a one-day task: start and end dates are both the given date. A non-null completedAt
     * on the current user's participant marks the task as done for that user.
     */
    private fun task(
        id: String,
        projectName: String,
        startTime: String?,
        endTime: String?,
        date: String = Date,
        completedAt: String? = null,
        status: TiduanCheckInTaskStatus = TiduanCheckInTaskStatus.active,
    ) = TiduanCurrentCheckInTaskView(
        creator = User,
        currentUserParticipant = TiduanCheckInTaskParticipantView(completedAt, "2099-01-01T00:00:00Z", "p$id", "2099-01-01T00:00:00Z", User),
        endDate = date,
        endReminderTime = endTime,
        id = id,
        progress = TiduanCheckInTaskProgressView(completedParticipantCount = 0, participantCount = 1),
        project = TiduanCheckInProjectSummaryView(id = "project-$projectName", name = projectName),
        projectVariant = TiduanCheckInProjectVariantSummaryView(id = "v1", name = "标准"),
        requiresMediaEvidence = false,
        source = TiduanCheckInTaskSource.manual,
        startDate = date,
        startReminderTime = startTime,
        status = status,
        timezone = "Asia/Shanghai",
        title = projectName,
    )

    private fun taskSnapshot(taskId: String, teamId: String, teamName: String, teamType: String, projectName: String, completedAt: String? = null) =
        TiduanCheckInReminderTaskSnapshot(completedAt, projectName, taskId, teamId, teamName, teamType, "标准")

    /**
     * Date is the default date for task and at, and it also forms part of the stored keys and the
     * snapshot key checked above.
     */
    private companion object {
        const val Date = "2099-06-01"
        const val OtherDate = "2099-06-02"
        val User = TiduanCheckInUserView(email = "u1@example.com", id = "u1", name = "小明")
    }
}
