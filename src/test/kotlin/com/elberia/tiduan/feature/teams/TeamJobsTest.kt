/*
 * Runs the app's team check-in flows end to end under Robolectric, as a newly signed-in user on
 * the main activity. TeamJobsBase holds the shared rule chain, helpers that wait for a text before
 * acting, and builders that put teams, members, tasks and records straight into the server state.
 * Those builders run inside start's setup, which holds the state's lock after sign-in and before
 * the 打卡 tab opens. TeamJobsTest covers listing, creating, joining, day views, invites, VIP and
 * notification primers; TeamJobsMembersTest covers records, check-ins, member roles, plans and
 * tasks. Server effects are checked through awaitServer, which hands its condition to the rule's
 * settle.
 */
package com.elberia.tiduan.feature.teams

import android.Manifest
import android.content.Intent
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.elberia.tiduan.TiduanAppRule
import com.elberia.tiduan.core.storage.TiduanPreferences
import com.elberia.tiduan.core.tiduan.BillingProvider
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPeriod
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionScope
import com.elberia.tiduan.stubs.StandInDevice
import com.elberia.tiduan.stubs.markOrderPaid
import com.elberia.tiduan.stubs.server.StandInState
import com.elberia.tiduan.stubs.server.generatePlanTasks
import dagger.hilt.internal.GeneratedComponentManager
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/**
 * Issue 6, the Check-in tab, as a new user signed in through the UI uses it from MainActivity; other
 * members, teams, tasks and records are put into the server stand-in's state beforehand.
 */
abstract class TeamJobsBase {
    /**
     * Not a rule field by itself; the chain below holds it as the outer rule.
     */
    val app = TiduanAppRule()

    /** On a failure, prints what every window showed. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(object : TestWatcher() {
        override fun failed(e: Throwable, description: Description) {
            val roots = ui.onAllNodes(isRoot())
            // Prints every root, one per window, at full depth; each step sits in runCatching so
            // printing cannot throw over the test's own failure.
            repeat(runCatching { roots.fetchSemanticsNodes().size }.getOrDefault(0)) { i -> println(runCatching { roots[i].printToString(Int.MAX_VALUE) }) }
        }
    })
    val ui get() = app.compose
    /**
     * The signed-in user's server id, set by start before setup runs.
     */
    lateinit var me: String

    /**
     * Runs block holding the state object's monitor, as every read and write in these tests does.
     */
    fun <T> state(block: StandInState.() -> T): T = synchronized(app.server.state) { app.server.state.block() }

    /** Signs in as a new user, lets [setup] fill the server, then opens the Check-in tab. */
    fun start(setup: StandInState.(String) -> Unit = {}) {
        // Tasks are for today in Shanghai: a test begun in the last 90 s of the day waits for the next one.
        val shanghai = ZoneId.of("Asia/Shanghai")
        // At 23:59:00 in Shanghai 60 s remain, under 90, so the test sleeps 61 s and starts on the
        // new day.
        val untilMidnight = Duration.between(ZonedDateTime.now(shanghai), LocalDate.now(shanghai).plusDays(1).atStartOfDay(shanghai))
        if (untilMidnight < Duration.ofSeconds(90)) Thread.sleep(untilMidnight.toMillis() + 1_000)
        app.signIn(PHONE)
        me = state { users.values.first { it.phone == PHONE }.id }
        // setup gets the user's id and runs with the state locked.
        state { setup(me) }
        tab("打卡")
    }

    fun tab(label: String) {
        // Takes the last node with the label, then waits for idle.
        ui.onAllNodesWithText(label).onLast().performClick()
        ui.waitForIdle()
    }

    /**
     * Counts nodes showing text, matched whole unless substring is set.
     */
    fun count(text: String, substring: Boolean = false) = ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().size

    /** Clicks the [n]th node (from the end when negative) showing exactly [text]. */
    fun click(text: String, n: Int = 0, substring: Boolean = false) {
        // Needs n + 1 matches for n >= 0 and -n for negative n: n = -2 waits for two.
        ui.waitUntil(10_000) { count(text, substring) > maxOf(n, -n - 1) }
        // Settles the app before reading nodes, so the indexes below are taken from a stable
        // screen.
        app.settle()
        val nodes = ui.onAllNodesWithText(text, substring)
        // With 3 matches, n = -1 picks index 2.
        val node = if (n >= 0) nodes[n] else nodes[count(text, substring) + n]
        // Scrolling throws for a node outside any scrollable container; that is ignored and the
        // click goes ahead.
        runCatching { node.performScrollTo() }
        node.performClick()
        ui.waitForIdle()
    }

    fun type(label: String, text: String) {
        ui.waitUntil(10_000) { ui.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Finds the text field whose own text contains label, such as its label or placeholder.
        ui.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(text)
    }

    fun await(text: String) = app.await(text)
    /** Waits until a node showing exactly [text] is enabled (a button disabled while it loads). */
    fun awaitEnabled(text: String) = ui.waitUntil(10_000) { ui.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Hands the condition and timeout to the rule's settle.
     */
    fun awaitServer(timeoutMillis: Long = 10_000, condition: StandInState.() -> Boolean) = app.settle(timeoutMillis, condition)
    fun back() {
        // Back must be pressed on the UI thread.
        ui.runOnUiThread { ui.activity.onBackPressedDispatcher.onBackPressed() }
        ui.waitForIdle()
    }

    /** The app's preferences, as its Dagger component holds them. */
    fun preferences(): DataStore<Preferences> {
        // Reads the Hilt-generated component's preferences provider field by reflection and calls
        // its get, giving the DataStore the app's component supplies.
        val component = (ui.activity.application as GeneratedComponentManager<*>).generatedComponent()
        val provider = component.javaClass.getDeclaredField("providePreferencesDataStoreProvider").apply { isAccessible = true }.get(component)
        @Suppress("UNCHECKED_CAST")
        return provider.javaClass.getMethod("get").invoke(provider) as DataStore<Preferences>
    }

    /** The edit action of a plan row: a button with neither text nor description. */
    val iconOnlyButton = hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)

    fun StandInState.team(owner: String, name: String, type: String = "team"): StandInState.Team =
        StandInState.Team(newId("team"), type, newInviteCode(), owner, now()).also { team ->
            team.name = name
            // A class team gets the third grade in the server's list and a school name.
            if (type == "class") {
                team.educationGradeId = educationGrades[2].id
                team.schoolName = "实验小学"
            }
            // The owner's membership; in a class the owner is also the teacher.
            team.members += StandInState.Member(newId("member"), owner, "owner", now()).apply { if (type == "class") classRole = "teacher" }
            teams[team.id] = team
        }

    fun StandInState.member(team: StandInState.Team, name: String): StandInState.User =
        createUser(name).also { user -> team.members += StandInState.Member(newId("member"), user.id, "member", now()).apply { displayName = name } }

    fun StandInState.task(team: StandInState.Team, title: String, daysAgo: Long = 0): StandInState.Task =
        StandInState.Task(newId("task"), team.id, team.creatorUserId, now(), "manual", null).also { task ->
            task.title = title
            task.projectId = "project-sit-up"
            task.projectVariantId = "variant-sit-up-1min"
            // A one-day task: start and end are both today minus daysAgo, so daysAgo = 1 gives a
            // task already over.
            task.startDate = today().minusDays(daysAgo).toString()
            task.endDate = task.startDate
            tasks[task.id] = task
        }

    fun StandInState.record(userId: String, team: StandInState.Team, note: String, minutesAgo: Long = 0): StandInState.Record =
        StandInState.Record(newId("record"), userId, "project-sit-up", "variant-sit-up-1min", "manual", now().minus(minutesAgo, ChronoUnit.MINUTES)).also { record ->
            record.resultValue = 30.0
            record.note = note
            record.targets = listOf(StandInState.Target(team.id, null))
            records[record.id] = record
        }

    companion object {
        const val PHONE = "13800138000"
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TeamJobsTest : TeamJobsBase() {

    @Test
    fun myTeamsShowPendingCountsAndTheTabReopensTheLastTeam() {
        // One task for today makes the team show one pending check-in.
        start { me -> task(team(me, "晨跑队"), "仰卧起坐打卡") }
        await("1 待打卡")
        click("晨跑队")
        await("小队信息")
        val teamId = state { teams.keys.single() }
        // Waits until the user's stored landing page is the detail of this team, team-detail:<id>,
        // before switching tabs.
        ui.waitUntil(10_000) { runBlocking { preferences().data.first()[TiduanPreferences.checkInLandingPage(me)] } == "team-detail:$teamId" }
        tab("首页")
        await("首页")
        assertFalse(app.shows("小队信息"))
        // Back on 打卡, the tab reopens the team detail rather than the list.
        tab("打卡")
        await("小队信息")
    }

    @Test
    fun createAClassThenASecondTeamIsRefusedWithoutPersonalVip() {
        start()
        click("创建 / 加入")
        click("班级")
        type("学校名称", "实验小学")
        click("小学三年级")
        click("2班")
        // n = -1 clicks the last 创建, the form's submit button.
        click("创建", n = -1)
        await("班级信息")
        // Exactly one team exists: a class named 2班 at the school typed in.
        assertEquals(listOf(Triple("2班", "class", "实验小学")), state { teams.values.map { Triple(it.name, it.teamType, it.schoolName) } })
        back()
        click("创建 / 加入")
        type("名称", "第二队")
        click("创建", n = -1)
        // A second team needs personal VIP; the server still has one team.
        await("创建多个小队/班级需开通 VIP")
        assertEquals(1, state { teams.size })
    }

    @Test
    fun joinAClassByItsInviteCodeAfterAWrongCodeIsRefused() {
        lateinit var code: String
        start { code = team(createUser("王老师").id, "三年级二班", "class").inviteCode }
        click("创建 / 加入")
        click("加入")
        // A wrong code that can never equal the real one.
        type("邀请编号", if (code == "11111111") "22222222" else "11111111")
        click("查看")
        await("小队号/班级号不存在。")
        type("邀请编号", code)
        click("查看")
        await("三年级二班")
        click("学生")
        type("学号", "7")
        click("加入", n = -1)
        await("班级信息")
        val member = state { teams.values.single().memberOf(me)!! }
        // Joining as a student stores the class role, the student number typed in and the user's
        // display name.
        assertEquals(listOf("student", "7", "小明"), listOf(member.classRole, member.studentNumber, member.displayName))
    }

    @Test
    fun aFreeTeamsDayShowsRecordsOfTodayAndYesterdayOnly() {
        start { me ->
            val team = team(me, "晨跑队")
            record(me, team, "今天的仰卧起坐")
            task(team, "仰卧起坐打卡")
        }
        click("晨跑队")
        await("今天的仰卧起坐")
        click("仰卧起坐")
        await("仰卧起坐打卡")
        // Moving to 明 shows the notice that free teams see only today's and yesterday's records.
        click("明")
        await("未开通 VIP 的小队只能查看今天和昨天的打卡记录。")
        click("昨")
        // Moving back to 昨 removes the notice.
        ui.waitUntil(10_000) { !app.shows("未开通 VIP") }
        click("自由打卡")
        // Under 自由打卡 the seeded record, which targets no task, no longer shows.
        ui.waitUntil(10_000) { !app.shows("今天的仰卧起坐") }
    }

    @Test
    fun inviteCodePosterSharedAndInviteSettings() {
        start { me -> team(me, "晨跑队") }
        click("晨跑队")
        click("小队信息")
        val code = state { teams.values.single().inviteCode }
        // The team info page shows the invite code the server generated.
        await("小队码 $code")
        click("邀请成员", substring = true)
        await("保存图片")
        ui.onNodeWithContentDescription("小队 邀请图片").assertExists()
        ui.onNodeWithText("分享").performSemanticsAction(SemanticsActions.OnClick)
        // Idles inside each poll until the share sheet has been started.
        ui.waitUntil(10_000) { ui.waitForIdle(); shadowOf(ui.activity.application).peekNextStartedActivity() != null }
        val chooser = shadowOf(ui.activity.application).nextStartedActivity
        // The chooser wraps an ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.action)
        ui.onAllNodesWithContentDescription("关闭").onLast().performSemanticsAction(SemanticsActions.OnClick)
        click("小队邀请设置")
        // Flips the first two toggles; after saving, the server must hold invite joining off and
        // member check-in management on.
        ui.onAllNodes(isToggleable())[0].performClick()
        ui.onAllNodes(isToggleable())[1].performClick()
        click("保存")
        awaitServer { teams.values.single().let { !it.inviteJoinEnabled && it.memberCheckinManagementEnabled } }
    }

    @Test
    fun teamVipPurchaseEndsUnpaidWithoutWeChat() {
        start { me -> team(me, "晨跑队") }
        click("晨跑队")
        click("小队信息")
        click("VIP")
        click("小队 VIP 月度会员")
        click("微信支付")
        awaitServer { orders.isNotEmpty() }
        // The WeChat SDK refuses to register or finds no WeChat app, depending on its state here.
        ui.waitUntil(10_000) { app.shows("Failed to register the WeChat app id.") || app.shows("未安装微信，无法使用微信支付。") }
        val teamId = state { teams.keys.single() }
        // The only order stays pending_payment, and the team has no active entitlement.
        assertEquals(listOf("pending_payment"), state { orders.values.map { it.status } })
        assertNull(state { activeEntitlement("team", teamId) })
    }

    @Test
    fun aVipTeamsTaskDetailShowsScoreStatistics() {
        lateinit var teamId: String
        start { me ->
            val team = team(me, "晨跑队").also { teamId = it.id }
            val task = task(team, "仰卧起坐打卡")
            // My record targets both the team and its task.
            record(me, team, "我的打卡").targets = listOf(StandInState.Target(team.id, task.id))
        }
        // A second member buys team VIP on their phone through the app's repositories; only the test hook pays the order.
        val buyer = StandInDevice(app.server)
        runBlocking { buyer.signIn("13900000001") }
        // Adds the buyer to the team, which then has two members.
        state { teams.getValue(teamId).members += StandInState.Member(newId("member"), users.values.single { it.phone == "13900000001" }.id, "member", now()) }
        runBlocking {
            // The buyer creates a monthly team purchase, the order is marked paid on the server,
            // and the buyer's app syncs it.
            val purchaseId = buyer.subscriptions.createPurchaseIntent(TiduanSubscriptionPeriod.month, BillingProvider.wechat, TiduanSubscriptionScope.team, teamId).purchaseId
            app.server.markOrderPaid(purchaseId)
            buyer.subscriptions.syncWechatPurchase(purchaseId)
        }
        click("晨跑队")
        click("仰卧起坐")
        click("仰卧起坐打卡")
        // One of the two members checked in to the task: 1/2, 50%.
        await("已完成 1/2（50%）")
        // The best score is 30, the value every built record carries.
        await("最佳：小明 30")
        assertFalse(app.shows("开通小队 VIP 查看成绩统计"))
    }

    @Test
    fun taskListNotificationPrimerShowsAgainAfterTwoDays() {
        start { me -> team(me, "晨跑队") }
        click("晨跑队")
        click("小队信息")
        val primer = "打开通知，任务开始和截止前会提醒你打卡。"
        click("全部任务")
        await(primer)
        // Dismissing the primer hides it when the task list is opened again.
        click("知道了")
        back()
        click("全部任务")
        await("暂无进行中的任务")
        assertFalse(app.shows(primer))
        back()
        runBlocking {
            // Moves the last-shown time back 172,800,000 ms, 48 hours, so the primer is due again.
            preferences().edit { it[TiduanPreferences.teamNotificationTaskListPrimerLastShownAt(me)] = System.currentTimeMillis() - 172_800_000L }
        }
        click("全部任务")
        await(primer)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TeamJobsMembersTest : TeamJobsBase() {

    @Test
    fun reportWithdrawRemoveTakeOutAndDeleteRecords() {
        lateinit var theirs: String
        lateinit var mine: List<String>
        start { me ->
            val team = team(me, "晨跑队")
            theirs = record(member(team, "小红").id, team, "小红的打卡").id
            // My two records, dated 5 and 10 minutes back.
            mine = listOf(record(me, team, "我的第一条", 5).id, record(me, team, "我的第二条", 10).id)
        }
        click("晨跑队")
        click("小红的打卡")
        click("举报")
        click("举报：", substring = true)
        await("已举报，感谢反馈。")
        // Reporting creates one pending report; withdrawing it turns that report to withdrawn.
        assertEquals(listOf("pending"), state { reports.values.map { it.status } })
        click("撤回举报")
        await("已撤回举报。")
        assertEquals(listOf("withdrawn"), state { reports.values.map { it.status } })
        click("关闭")
        ui.onAllNodesWithContentDescription("更多操作")[0].performClick()
        // Opens the first record's more-actions menu and clicks the last clickable item in the
        // popup, then confirms with the last 移除.
        ui.onAllNodes(hasClickAction() and hasAnyAncestor(isPopup())).onLast().performClick()
        click("移除", n = -1)
        // The removed record still exists but no longer targets the team.
        awaitServer { records.getValue(theirs).targets.isEmpty() }
        click("我的第一条")
        click("移出团队")
        awaitServer { records.getValue(mine[0]).targets.isEmpty() }
        click("我的第二条")
        click("删除记录")
        awaitServer { mine[1] !in records }
    }

    @Test
    fun checkInToATaskWithoutMedia() {
        start { me -> team(me, "晨跑队") }
        click("晨跑队")
        click("发布打卡")
        click("选择项目")
        click("仰卧起坐")
        click("1分钟")
        // The task form has a single toggle, clicked here before the title is typed.
        ui.onNode(isToggleable()).performClick()
        type("任务标题", "仰卧起坐打卡")
        click("创建", n = -1)
        awaitServer { tasks.size == 1 }
        click("仰卧起坐")
        click("仰卧起坐打卡")
        // The detail disables 去完成 until its own load of the task returns.
        awaitEnabled("去完成")
        click("去完成")
        click("点击填写成绩")
        // The score field is the text field beside the dialog's 确定 button.
        ui.onNode(hasSetTextAction() and hasAnySibling(hasText("确定"))).performTextReplacement("42")
        click("确定")
        type("准备装15", "状态不错")
        click("保存记录")
        val taskId = state { tasks.keys.single() }
        // The check-in is done once some record targets the task created through the form.
        awaitServer { records.values.any { it.targets.any { target -> target.checkinTaskId == taskId } } }
        val record = state { records.values.single() }
        // The record keeps the score 42.0, the typed note and the signed-in user.
        assertEquals(listOf<Any?>(42.0, "状态不错", me), listOf(record.resultValue, record.note, record.userId))
    }

    @Test
    fun checkInToAMediaTaskByRecordingWithAnAlbumPhoto() {
        // As HomeTabJobsTest: the recording screen's sounds, CameraX's configuration, the permissions.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig())
        shadowOf(ui.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        lateinit var taskId: String
        // The task requires media evidence, so the check-in goes through the recording screen.
        start { me -> taskId = task(team(me, "晨跑队"), "仰卧起坐打卡").apply { requiresMediaEvidence = true }.id }
        click("晨跑队")
        click("仰卧起坐")
        click("仰卧起坐打卡")
        awaitEnabled("去完成")
        click("去完成")
        click("图片")
        app.pickAlbumPhoto("sit-up.jpg")
        click("完成")
        type("成绩", "42")
        click("提交记录")
        // Up to 20 s: the record must carry one image, the score 42.0 and the task as a target.
        awaitServer(20_000) { records.values.any { it.imageFileIds.size == 1 && it.resultValue == 42.0 && it.targets.any { target -> target.checkinTaskId == taskId } } }
    }

    @Test
    fun editTheTeamProfileAndMyNicknameThenDeleteTheTeam() {
        start { me -> team(me, "晨跑队") }
        click("晨跑队")
        click("小队信息")
        click("编辑小队资料")
        type("名称", "晨跑二队")
        click("保存")
        awaitServer { teams.values.single().name == "晨跑二队" }
        click("昵称")
        type("昵称", "跑步小明")
        click("保存")
        // The nickname is stored on the owner's membership as its display name.
        awaitServer { teams.values.single().members.single().displayName == "跑步小明" }
        await("跑步小明")
        click("删除小队")
        click("删除", n = -1)
        awaitServer { teams.isEmpty() }
        await("创建 / 加入")
    }

    @Test
    fun aFullClassShowsTheFreeLimitNoticeAndAMembersClassRoleIsEdited() {
        start { me ->
            val team = team(me, "三年级二班", "class")
            // The owner plus freeTeamMemberLimit - 1 members fills the free limit exactly.
            repeat(settings.freeTeamMemberLimit - 1) { member(team, "学生$it") }
        }
        click("三年级二班", substring = true)
        click("班级信息")
        click("成员管理")
        await("免费版成员人数已达上限，开通 VIP 可提升上限。")
        click("编辑身份")
        click("学生")
        // The student number field is the text field beside the 学号 text.
        ui.onNode(hasSetTextAction() and hasAnySibling(hasText("学号"))).performTextReplacement("12")
        click("保存")
        // Exactly one member must end up a student numbered 12.
        awaitServer { teams.values.single().members.count { it.classRole == "student" && it.studentNumber == "12" } == 1 }
        await("学生 · 学号 12")
    }

    @Test
    fun ownerMakesAnAdminRemovesAMemberTransfersAndLeaves() {
        start { me ->
            val team = team(me, "晨跑队")
            member(team, "小红")
            member(team, "小刚")
        }
        click("晨跑队")
        click("小队信息")
        click("成员管理")
        // The first member listed becomes admin, the second is removed.
        click("设为管理员")
        // Exactly one member is admin; the test reads which one from the server.
        awaitServer { teams.values.single().members.count { it.isAdmin } == 1 }
        val admin = state { teams.values.single().members.single { it.isAdmin }.displayName!! }
        // The member who did not become admin is the one removed.
        val other = if (admin == "小红") "小刚" else "小红"
        await("取消管理员")
        click("确认移除", n = -1)
        click("确定移除 $other 吗？")
        awaitServer { teams.values.single().members.none { it.displayName == other } }
        back()
        click("转让小队")
        click(admin)
        click("转让给 $admin")
        awaitServer { teams.values.single().members.single { it.role == "owner" }.displayName == admin }
        click("退出小队")
        click("退出", n = -1)
        awaitServer { teams.values.single().memberOf(me) == null }
        ui.waitUntil(10_000) { !app.shows("晨跑队") }
    }

    @Test
    fun createEditAndDeletePlansKeepingOrDeletingTheirTasks() {
        lateinit var daily: String
        start { me ->
            val teamId = team(me, "晨跑队").id
            // A plan made 60 s ago, active on every weekday and ending 7 days from today.
            val plan = StandInState.Plan(newId("plan"), teamId, me, now().minusSeconds(60)).apply {
                name = "每日计划"; activeWeekdays = (1..7).toList(); projectId = "project-sit-up"; projectVariantId = "variant-sit-up-1min"
                endDate = today().plusDays(7).toString()
            }
            plans[plan.id] = plan
            daily = plan.id
            // Generates the seeded plan's tasks on the server before the app loads.
            generatePlanTasks(teamId)
        }
        click("晨跑队")
        click("发布打卡")
        click("打卡计划")
        click("选择项目")
        click("仰卧起坐")
        click("1分钟")
        click("创建", n = -1)
        awaitServer { plans.size == 2 }
        // The plan created through the form is whichever one is not 每日计划.
        val created = state { plans.values.single { it.name != "每日计划" } }
        click("小队信息")
        click("全部计划")
        // Team info lists the plans too: wait for the plan list's own delete buttons.
        ui.waitUntil(10_000) { count("删除") == 2 }
        // Edits the first plan row; the test expects it to be the plan created through the form.
        ui.onAllNodes(iconOnlyButton)[0].performClick()
        type("备注", "早起计划")
        click("保存")
        awaitServer { created.name == "早起计划" }
        click("删除")
        click("保留任务")
        // Keeping tasks marks the plan deleted and leaves its tasks undeleted.
        awaitServer { created.deleted && tasks.values.any { it.planId == created.id && !it.deleted } }
        // One 删除 left means the deleted plan has left the list.
        ui.waitUntil(10_000) { count("删除") == 1 }
        click("删除")
        click("删除任务")
        // Deleting with tasks takes the plan out of the map and marks all its tasks deleted.
        awaitServer { daily !in plans && tasks.values.none { it.planId == daily && !it.deleted } }
        // The first plan's kept tasks are still there.
        assertTrue(state { tasks.values.any { it.planId == created.id && !it.deleted } })
    }

    @Test
    fun taskListFilterDetailStatisticsEditAndDelete() {
        start { me ->
            val team = team(me, "晨跑队")
            task(team, "今天的打卡")
            // daysAgo = 1 makes a task that already ended yesterday.
            task(team, "昨天的打卡", daysAgo = 1)
        }
        click("晨跑队")
        click("小队信息")
        click("全部任务")
        await("今天的打卡")
        click("已结束")
        await("昨天的打卡")
        click("昨天的打卡")
        // An ended task's detail says so.
        await("任务已结束")
        back()
        click("进行中")
        click("今天的打卡")
        // A free team's ongoing task offers VIP instead of score statistics.
        await("开通小队 VIP 查看成绩统计")
        back()
        // Opens the editor from the first edit icon in the list.
        ui.onAllNodesWithContentDescription("编辑")[0].performClick()
        type("任务标题", "改过的打卡")
        click("保存")
        awaitServer { tasks.values.any { it.title == "改过的打卡" } }
        click("删除")
        click("删除", n = -1)
        // The edited task is marked deleted on the server.
        awaitServer { tasks.values.single { it.title == "改过的打卡" }.deleted }
        // Deleted from the editor opened on its detail: back to the task list, not to an empty detail.
        click("已结束")
        click("昨天的打卡")
        await("任务已结束")
        ui.onAllNodesWithContentDescription("编辑")[0].performClick()
        click("删除")
        click("删除", n = -1)
        awaitServer { tasks.values.single { it.title == "昨天的打卡" }.deleted }
        // 进行中 shows again, so the app returned to the task list.
        await("进行中")
    }
}
