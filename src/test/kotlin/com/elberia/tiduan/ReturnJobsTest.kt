package com.elberia.tiduan

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.elberia.tiduan.core.apple.AppleAuthCallbackActivity
import com.elberia.tiduan.core.auth.UpdateUserProfileInput
import com.elberia.tiduan.core.auth.UserGender
import com.elberia.tiduan.core.team.CreateTeamInput
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.tiduan.TiduanCheckInParticipantMode
import com.elberia.tiduan.core.tiduan.TiduanCreateCheckInTaskInput
import com.elberia.tiduan.feature.auth.LoginViewModel
import com.elberia.tiduan.stubs.StandInDevice
import com.elberia.tiduan.stubs.server.StandInState
import com.elberia.tiduan.wxapi.WXEntryActivity
import com.elberia.tiduan.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Issue 8: jobs that leave the app and come back through a class Android starts. The hosts are
 * STAND-INS here: the WeChat app (installed with the certificate the SDK checks; it answers by
 * starting the app's wxapi activity with the SDK's bundle and message marks, as WeChat does), the
 * browser returning from Apple's page (a VIEW intent to the return address) and AlarmManager
 * (Robolectric's ShadowAlarmManager firing the scheduled PendingIntent).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReturnJobsTest {
    @get:Rule val app = TiduanAppRule()

    private val context get() = RuntimeEnvironment.getApplication()
    private val phone = "13800138000"

    /** A user who signed in with [provider] before and finished the profile (sign-in ends on the tabs). */
    private fun returningUser(provider: String, externalId: String) = synchronized(app.server.state) {
        app.server.state.run { createUser("小明").also { it.profileCompletedAt = now(); it.linked += StandInState.Linked(newId("account"), provider, externalId) } }
    }

    private fun linkedIds(provider: String) = synchronized(app.server.state) {
        app.server.state.users.values.flatMap { u -> u.linked.filter { it.provider == provider }.map { it.externalId } }
    }

    /** The next activity the app started that [matches] (waits for it). */
    private fun started(matches: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        app.compose.waitUntil(10_000) {
            app.compose.mainClock.advanceTimeByFrame()
            found = generateSequence { shadowOf(app.compose.activity).nextStartedActivity }.firstOrNull(matches)
            found != null
        }
        return found!!
    }

    /** WeChat on this phone: its package signed with the certificate the SDK accepts (read from the SDK). */
    private fun installWeChat() {
        val sdk = javaClass.classLoader!!.getResourceAsStream("com/tencent/mm/opensdk/openapi/WXApiImplComm.class")!!.readBytes()
        val certificate = Regex("308202eb[0-9a-f]+").find(String(sdk, Charsets.ISO_8859_1))!!.value
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity") }
            }
            signatures = arrayOf(Signature(certificate))
        })
    }

    /** The request the app sent to WeChat (the SDK's bundle). */
    private fun weChatRequest(): Bundle = started { it.component?.packageName == "com.tencent.mm" }.extras!!

    /** WeChat's answer, started at the app's [entry] activity as WeChat starts it. */
    private fun weChatAnswers(entry: Class<out Activity>, resp: BaseResp) {
        val content = "weixin://sendresp?appid=wx-stand-in"
        val version = com.tencent.mm.opensdk.constants.Build.SDK_INT
        val intent = Intent(context, entry).putExtras(Bundle().also(resp::toBundle))
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", version)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, version, "com.tencent.mm"))
        assertEquals(entry.name, context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name) // declared in the manifest
        Robolectric.buildActivity(entry, intent).setup()
    }

    private fun authResp(errCode: Int, state: String? = null, code: String? = null) = SendAuth.Resp().apply {
        this.errCode = errCode; this.state = state; this.code = code
    }

    private fun openLogin() {
        app.acceptConsent()
        app.await("微信")
        app.compose.onNode(app.agreementBox).performClick()
    }

    @Test fun weChatSignInReturnsThroughWXEntryActivityToTheTabs() {
        returningUser("wechat", "wx-code-1")
        installWeChat()
        openLogin()
        app.compose.onNodeWithText("微信").performClick()
        val state = SendAuth.Req().apply { fromBundle(weChatRequest()) }.state
        weChatAnswers(WXEntryActivity::class.java, authResp(BaseResp.ErrCode.ERR_OK, state, "wx-code-1"))
        app.await("我的")
    }

    @Test fun weChatAbsentCancelledOrRefusedShowsItsMessage() {
        openLogin()
        app.compose.onNodeWithText("微信").performClick()
        app.await("请先安装微信后再使用微信登录。")
        installWeChat()
        app.compose.onNodeWithText("微信").performClick()
        weChatRequest()
        weChatAnswers(WXEntryActivity::class.java, authResp(BaseResp.ErrCode.ERR_USER_CANCEL))
        app.compose.onNodeWithText("微信").performClick()
        weChatRequest()
        assertFalse(app.shows("微信登录配置异常") || app.shows("请先安装微信"))
        weChatAnswers(WXEntryActivity::class.java, authResp(BaseResp.ErrCode.ERR_AUTH_DENIED))
        app.await("微信登录配置异常，请稍后再试。")
        assertEquals(emptyList<String>(), linkedIds("wechat"))
    }

    /** The Android login row offers no Apple button: the screen's view model starts it as that button would. */
    private fun startAppleSignIn(): Uri {
        openLogin()
        app.compose.runOnUiThread { ViewModelProvider(app.compose.activity)[LoginViewModel::class.java].signInWithApple() }
        return Uri.parse(started { it.action == Intent.ACTION_VIEW && it.dataString!!.startsWith("https://appleid.apple.com/") }.dataString)
    }

    /** The browser coming back to the app's return address; the manifest must route it to the callback activity. */
    private fun browserReturns(query: String) {
        val back = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/app/tiduan/apple-auth?$query")).addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(AppleAuthCallbackActivity::class.java.name, context.packageManager.resolveActivity(back, 0)!!.activityInfo.name)
        Robolectric.buildActivity(AppleAuthCallbackActivity::class.java, back).setup()
    }

    @Test fun appleSignInOpensTheBrowserAndItsReturnReachesTheTabs() {
        returningUser("apple", "apple-code-1")
        val authorize = startAppleSignIn()
        assertEquals("https://app.example/app/tiduan/apple-auth", authorize.getQueryParameter("redirect_uri"))
        browserReturns("state=${authorize.getQueryParameter("state")}&code=apple-code-1&id_token=token-1")
        app.await("我的")
    }

    @Test fun appleReturnWithAnotherStateIsRefused() {
        startAppleSignIn()
        browserReturns("state=forged&code=apple-code-1&id_token=token-1")
        app.await("Apple authorization state did not match.")
        assertEquals(emptyList<String>(), linkedIds("apple"))
    }

    @Test fun bindWeChatFromAccountSecurity() {
        installWeChat()
        app.signIn(phone)
        app.compose.onNodeWithText("我的").performClick()
        app.compose.onNodeWithContentDescription("设置").performClick()
        app.compose.onNodeWithText("账号与安全").performClick()
        app.compose.onNodeWithText("绑定").performClick()
        val state = SendAuth.Req().apply { fromBundle(weChatRequest()) }.state
        weChatAnswers(WXEntryActivity::class.java, authResp(BaseResp.ErrCode.ERR_OK, state, "wx-bind-1"))
        app.compose.waitUntil(10_000) { linkedIds("wechat") == listOf("wx-bind-1") }
    }

    @Test fun weChatPayAnswerAtWXPayEntryActivityEndsUnpaid() {
        installWeChat()
        app.signIn(phone)
        app.compose.onNodeWithText("我的").performClick()
        app.compose.onNodeWithContentDescription("购买个人会员").performClick()
        app.await("个人 VIP 月度会员")
        app.compose.onNodeWithText("个人 VIP 月度会员").performClick()
        app.compose.onNodeWithText("微信支付").performClick()
        val prepayId = PayReq().apply { fromBundle(weChatRequest()) }.prepayId
        weChatAnswers(WXPayEntryActivity::class.java, PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK; this.prepayId = prepayId })
        // The app asks the server again every 2 s; the stand-in's billing never completes an order.
        app.compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); app.shows("微信支付结果仍未确认") }
        synchronized(app.server.state) { assertTrue(app.server.state.orders.values.single().status != "paid") }
    }

    @Test fun aDueReminderAlarmPostsItsNotification() {
        app.settings.smsResendSeconds = 0
        val today = LocalDate.now(ZoneId.of("Asia/Shanghai"))
        runBlocking {
            StandInDevice(app.server).run {
                signIn(phone)
                val grade = auth.educationGrades().first().id
                auth.updateUserProfile(UpdateUserProfileInput(grade, UserGender.male, "小明"))
                val team = teams.createTeam(CreateTeamInput(educationGradeId = grade, inviteJoinEnabled = true, memberCheckinManagementEnabled = false, name = "一班", teamType = TeamType.team))
                checkIns.createTask(TiduanCreateCheckInTaskInput(
                    endDate = today.plusDays(1).toString(), endReminderTime = "20:00", participantMode = TiduanCheckInParticipantMode.all, projectId = "project-sit-up",
                    projectVariantId = "variant-sit-up-1min", requiresMediaEvidence = false, startDate = today.toString(), teamId = team.id, timezone = "Asia/Shanghai",
                ))
            }
        }
        app.signIn(phone)
        // Without the permission nothing is scheduled; the team's task list primer asks for it.
        app.compose.onAllNodesWithText("打卡").onLast().performClick()
        for (label in listOf("一班", "小队信息", "全部任务", "知道了")) { app.await(label); app.settle(); app.compose.onAllNodesWithText(label).onFirst().apply { runCatching { performScrollTo() } }.performClick() }
        val request = shadowOf(app.compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The user allows it; back on the team's day view, loading the team schedules its reminders.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        repeat(2) { app.compose.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() } }
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // The load resumes on the main looper after the DataStore write; Robolectric runs that
        // looper only when told (waitUntil alone does not unless the condition reads the UI).
        app.compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); alarms.scheduledAlarms.isNotEmpty() }
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(today.plusDays(1).atTime(20, 0).atZone(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli(), alarm.triggerAtTime)
        // At its time AlarmManager fires the scheduled broadcast at the receiver.
        alarm.operation!!.send()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        app.compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        assertEquals("check_in_reminders", notification.channelId)
        val extras = notification.extras
        assertEquals("天天打卡", extras.getString(Notification.EXTRA_TITLE))
        assertEquals("你今天还有 1 个打卡任务未完成：一班的仰卧起坐打卡。", extras.getString(Notification.EXTRA_TEXT))
    }
}
