/*
 * Drives the Profile tab end to end under Robolectric. Each test signs in through the app rule,
 * seeds or reads the server's state under that state's lock, taps through Compose screens by their
 * visible text, and then checks both the screen and the server. Waiting replaces sleeping: waitFor
 * polls for a semantics match, while waitServer also drains the main looper and requires the app's
 * requests to be done, so a server change and the app's answer to it are both in place. Once
 * manualClock turns off auto-advance, each wait moves the Compose clock one frame itself.
 * dialogLayout is registered before each test and removed after it.
 */
package com.elberia.tiduan.feature.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import com.elberia.tiduan.TiduanAppRule
import com.elberia.tiduan.core.auth.AuthSessionState
import com.elberia.tiduan.feature.onboarding.PrivacyDocument
import com.elberia.tiduan.stubs.StandInDevice
import com.elberia.tiduan.stubs.server.StandInSettings
import com.elberia.tiduan.stubs.server.StandInState
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The jobs of the Profile tab, from MainActivity against the server stand-in, as a new user. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileJobsTest {
    /**
     * smsResendSeconds = 0 lets the phone test ask for a second code straight after the first.
     */
    @get:Rule val app = TiduanAppRule(StandInSettings(smsResendSeconds = 0))
    /**
     * The new user's sign-in number; me() and the unbind step both match on it.
     */
    private val phone = "13800000001"

    // Robolectric never draws a dialog's window, and Compose lays out a dialog's inner changes (a text
    // field's) only when its window draws: such a dialog never reads as idle. Whenever the tests wait
    // for idle, [dialogLayout] does in each dialog's window what its draw would.
    private val dialogLayout = object : IdlingResource {
        override fun getName() = "dialog layout"
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit
        // Lays out each Compose root found in every window except the activity's own, then reports
        // idle unconditionally. It never holds up a wait; its only effect is the layout done each
        // time Espresso polls it.
        override fun isIdleNow(): Boolean {
            windowRoots().filter { it !== app.compose.activity.window.decorView }
                .flatMap(::composeRoots).filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
            return true
        }
    }
    /**
     * Registered per test and removed after it, so the resource never reads an activity from a
     * finished test.
     */
    @Before fun watchDialogs() { IdlingRegistry.getInstance().register(dialogLayout) }
    @After fun unwatchDialogs() { IdlingRegistry.getInstance().unregister(dialogLayout) }
    /**
     * Reads the platform's list of window root views by reflection and copies it into a new
     * ArrayList, so windows opening or closing during iteration cannot change the list being
     * walked.
     */
    @Suppress("UNCHECKED_CAST")
    private fun windowRoots(): List<View> = Class.forName("android.view.WindowManagerGlobal").let { c ->
        ArrayList(c.getDeclaredField("mViews").apply { isAccessible = true }.get(c.getMethod("getInstance").invoke(null)) as List<View>)
    }
    /**
     * Depth-first search of a view tree for Compose roots; a ViewRootForTest is returned whole,
     * without looking inside it.
     */
    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }
    // The login landing never lets Compose idle: steps after it may run on a manual clock
    // ([manualClock]), which each look moves a frame.
    private fun manualClock() { app.compose.mainClock.autoAdvance = false }
    private fun waitFor(text: String, substring: Boolean = false) = waitFor(hasText(text, substring = substring))
    /**
     * Polls for up to 10 s. Under a manual clock each poll advances one frame, because that clock
     * only moves when advanced.
     */
    private fun waitFor(matcher: SemanticsMatcher) = app.compose.waitUntil(timeoutMillis = 10_000) {
        if (!app.compose.mainClock.autoAdvance) app.compose.mainClock.advanceTimeByFrame()
        app.compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Waits for the text before clicking. It takes the first match, or the last when last is set,
     * as for a dialog's confirm button that repeats the label of the button that opened it.
     */
    private fun tap(text: String, last: Boolean = false) {
        waitFor(text)
        app.compose.onAllNodesWithText(text).let { if (last) it.onLast() else it.onFirst() }.performClick()
    }
    /**
     * index counts every text field on screen in semantics order; in the bind dialog 0 is the
     * number field and 1 the code field.
     */
    private fun type(index: Int, text: String) = app.compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
    /**
     * Runs block while holding the state object's monitor and returns its result.
     */
    private fun <T> server(block: StandInState.() -> T): T = synchronized(app.server.state) { app.server.state.block() }
    /**
     * Matches the user by the sign-in phone or, once that is unbound, by a wechat link; first
     * throws when neither matches.
     */
    private fun me() = server { users.values.first { it.phone == phone || it.linked.any { l -> l.provider == "wechat" } } }
    // The picked avatar is read and uploaded from tasks posted to the main looper: run them while waiting.
    // The server may hold a change before the app has its answer: wait for that too.
    private fun waitServer(check: () -> Boolean) {
        app.compose.waitUntil(timeoutMillis = 10_000) {
            if (!app.compose.mainClock.autoAdvance) app.compose.mainClock.advanceTimeByFrame()
            // Runs the avatar read and upload tasks queued on the main looper.
            shadowOf(Looper.getMainLooper()).idle()
            // Both the server-side check and the app's outstanding requests must be finished.
            check() && app.requestsDone()
        }
        // A last drain runs whatever the final answer posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun openProfile(before: () -> Unit = {}) {
        app.signIn(phone)
        // before runs after sign-in but before the tab opens, so seeded data is there on the
        // profile's first load.
        before()
        tap("我的")
        // The user's name appearing means the profile header has loaded.
        waitFor(me().name)
    }
    private fun openSettings(row: String) {
        app.compose.onNodeWithContentDescription("设置").performClick()
        tap(row)
    }

    /**
     * Adds a manual one-minute sit-up record for the user, timed now, with the given score, and
     * returns its new id.
     */
    private fun seedRecord(score: Double): String = server {
        val record = StandInState.Record(newId("record"), me().id, "project-sit-up", "variant-sit-up-1min", "manual", now())
        record.resultValue = score
        records[record.id] = record
        record.id
    }

    @Test fun homeShowsHeaderStatsWithTrendLockedForFreeUser() {
        openProfile { seedRecord(42.0) }
        // The grade name comes from the server's grade list, found by the id the user holds.
        val grade = server { educationGrades.first { it.id == me().educationGradeId }.name }
        waitFor(grade)
        waitFor("仰卧起坐")
        waitFor(profileStatsUnlockNotice())
        tap("仰卧起坐")
        // Tapping the project row opens its trend; a free user gets the VIP offer instead of the
        // chart.
        waitFor("成绩趋势")
        waitFor("开通个人 VIP")
    }

    @Test fun recordDetailEditsAndDeletesTheRecord() {
        lateinit var recordId: String
        openProfile { recordId = seedRecord(42.0) }
        tap("记录")
        tap("仰卧起坐 · 1分钟")
        tap("编辑")
        waitFor("保存记录")
        type(0, "50")
        tap("保存记录")
        // Waits until the server holds 50.0, the edited score.
        waitServer { server { records[recordId]?.resultValue } == 50.0 }
        tap("删除")
        // The second 删除 is the confirm button of the dialog the first one opened.
        tap("删除", last = true)
        waitServer { server { records[recordId] } == null }
        waitFor("记录")
    }

    @Test fun deletedAccountReturnsToLoginAndReadsAsPendingDeletion() {
        openProfile()
        openSettings("账号与安全")
        tap("注销账号")
        tap("申请注销账号")
        // Set before the tap that ends on the login landing, since that screen never lets Compose
        // idle.
        manualClock()
        tap("确认注销")
        // 已阅读并同意 is text of the login landing, so the app has left the signed-in screens.
        app.await("已阅读并同意")
        assertNotNull(me().deletionRequestedAt)
        // A separate device signing in with the same phone sees the account as pending deletion.
        val device = StandInDevice(app.server)
        runBlocking { device.signIn(phone) }
        assertTrue(device.auth.state.value is AuthSessionState.PendingDeletion)
    }

    @Test fun signOutAsksThenReturnsToLogin() {
        openProfile()
        openSettings("退出登录")
        waitFor("退出后需要重新登录才能查看和提交记录。")
        manualClock()
        // The dialog's confirm button is the last clickable node carrying the same label as the
        // settings row.
        app.compose.onAllNodes(hasClickAction() and hasText("退出登录")).onLast().performClick()
        app.await("已阅读并同意")
    }

    @Test fun storageShowsUsageAndCleansExpiredThenAllRawVideos() {
        val dir = File(app.compose.activity.filesDir, "TiduanRecordings").apply { mkdirs() }
        // 2048 bytes dated 10 days back; with the 1024-byte file the folder holds 3072 bytes,
        // shown as 3.0 KB.
        val old = File(dir, "old.mp4").apply { writeBytes(ByteArray(2048)); setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10)) }
        val recent = File(dir, "recent.mp4").apply { writeBytes(ByteArray(1024)) }
        openProfile()
        openSettings("存储空间")
        waitFor("3.0 KB")
        tap("保留天数")
        // A 7-day retention deletes only the 10-day-old file, leaving 1024 bytes, shown as 1.0 KB.
        tap("7 天")
        waitFor("1.0 KB")
        assertFalse(old.exists())
        assertTrue(recent.exists())
        tap("清理原始视频")
        tap("删除全部原始视频")
        // Deleting all raw videos leaves 0 B, and the retention choice still reads 7 天.
        waitFor("0 B")
        assertFalse(recent.exists())
        waitFor("7 天")
    }

    @Test fun aboutShowsVersionAndOpensLinks() {
        openProfile()
        openSettings("关于")
        waitFor("版本 1.2")
        tap("隐私政策")
        // The privacy link starts an ACTION_VIEW intent carrying the document's URL.
        val opened = shadowOf(app.compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(PrivacyDocument.Privacy.url, opened.dataString)
    }

    @Test fun personalVipPurchaseEndsUnpaidAndGrantsNothing() {
        openProfile()
        app.compose.onNodeWithContentDescription("购买个人会员").performClick()
        tap("个人 VIP 月度会员")
        tap("微信支付")
        // An order is created on the server before the payment attempt fails.
        waitServer { server { orders.isNotEmpty() } }
        // WeChat is not installed here, and the page says so.
        waitFor("未安装微信", substring = true)
        // Exactly one order exists; it is not paid and grants nothing.
        val order = server { orders.values.single() }
        assertNotEquals("paid", order.status)
        assertFalse(order.granted)
        assertTrue(server { entitlements.isEmpty() })
    }

    @Test fun editProfileNicknameRulesGenderGradeAndAvatar() {
        openProfile()
        openSettings("个人资料")
        waitFor("昵称")
        manualClock()
        tap("昵称")
        waitFor("修改昵称")
        // Seven characters get the too-long message; a two-character name is then accepted.
        type(0, "一二三四五六七")
        tap("保存")
        waitFor("昵称太长了，请换一个更短的称呼。")
        type(0, "小红")
        tap("保存")
        waitServer { me().name == "小红" }
        waitFor("小红")
        tap("性别")
        tap("女生")
        waitServer { me().gender == "female" }
        tap("年级")
        waitFor("初中一年级")
        // The grade list may be longer than the screen, so the row is scrolled to before the
        // click.
        app.compose.onNodeWithText("初中一年级").performScrollTo().performClick()
        waitServer { me().educationGradeId == "grade-junior-1" }

        val picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1000")
        // A 2000 by 1000 PNG fed to the app as the picked image; the server must receive a JPEG
        // instead.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Reading the picked URI returns these PNG bytes.
        shadowOf(app.compose.activity.contentResolver).registerInputStream(picked, png.toByteArray().inputStream())
        tap("头像")
        // Idling lets the picker launch be recorded before its result is delivered.
        app.compose.waitForIdle()
        val activity = shadowOf(app.compose.activity)
        // Answers the picker with RESULT_OK and the picked URI, as the system picker would.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        waitServer { me().avatarFileId != null }
        val avatar = server { files.getValue(me().avatarFileId!!) }
        assertEquals("image/jpeg", avatar.mimeType)
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the upload was re-encoded.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), avatar.bytes!!.copyOf(2))
        // The picture stands where the name's first letter stood, here and in the tab's header.
        waitFor(hasContentDescription("小红"))
        // Two back presses leave the edit screen and then settings, returning to the tab.
        app.compose.activity.onBackPressedDispatcher.onBackPressed()
        app.compose.activity.onBackPressedDispatcher.onBackPressed()
        waitFor("记录")
        waitFor(hasContentDescription("小红"))
    }

    @Test fun phoneIsUnboundThenABoundNumberIsTakenOverWithCodesAndWeChatUnlinked() {
        val other = "13900000002"
        openProfile {
            server {
                // A wechat link keeps the user findable by me() after the phone is unbound.
                me().linked += StandInState.Linked(newId("account"), "wechat", "wx-stand-in")
                // Another user already holds the number the test later binds.
                createUser("别人").linked += StandInState.Linked(newId("account"), "phone", other, other)
            }
        }
        openSettings("账号与安全")
        waitFor("手机号")
        manualClock()
        tap("手机号")
        tap("获取验证码")
        // The code is read only after the server has issued it for the unbind scene.
        waitServer { server { challenges.any { it.scene == "unbind_phone" } } }
        type(0, app.smsCode(phone))
        tap("解绑", last = true)
        waitServer { me().phone == null }
        waitFor("未绑定")

        tap("手机号")
        waitFor("绑定手机号")
        type(0, other)
        // The send button still reads 重新发送 from the unbind.
        waitFor(hasText("获取验证码") or hasText("重新发送"))
        app.compose.onNode(hasClickAction() and (hasText("获取验证码") or hasText("重新发送"))).performClick()
        waitServer { server { challenges.any { it.scene == "bind_phone" } } }
        val code = app.smsCode(other)
        // Picks a wrong code that can never equal the real one.
        type(1, if (code == "000000") "111111" else "000000")
        tap("绑定", last = true)
        // The server's error code appears in the dialog, and the phone stays unbound.
        waitFor("phone_code_invalid", substring = true)
        assertNull(me().phone)
        tap("好")
        type(1, code)
        tap("绑定", last = true)
        // The number belongs to another user, so binding asks to take it over.
        tap("继续绑定")
        waitServer { me().phone == other }
        // The takeover strips the number from the other user.
        assertNull(server { users.values.single { it.name == "别人" }.phone })
        // With a phone again, WeChat is no longer the only other way in: unlink it.
        val mine = me()
        tap("解绑", last = true)
        waitFor("解绑微信")
        tap("解绑", last = true)
        waitServer { server { mine.linked.none { it.provider == "wechat" } } }
    }
}
