package com.elberia.tiduan

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import com.elberia.tiduan.stubs.server.StandInSettings
import com.elberia.tiduan.stubs.server.StandInState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Issue 4: the start of the app, from MainActivity, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartJobsTest {
    /**
     * The store address is set here so the update tests can check that "前往更新" opens exactly this
     * URL.
     */
    @get:Rule val app = TiduanAppRule(StandInSettings(storeUrl = "https://store.example/tiduan"))

    private val phone = "13800138000"
    private val user get() = synchronized(app.server.state) { app.server.state.users.values.single() }

    /**
     * Pops the next started activity from the application's shadow, so a repeated call sees a
     * later intent. It returns null when nothing was started or the intent is not a VIEW, and the
     * intent is consumed either way.
     */
    private fun openedUrl(): String? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        ?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    /** Taps the phrase [link] inside the text that contains [paragraph]. */
    private fun tapLink(paragraph: String, link: String) {
        val node = app.compose.onNodeWithText(paragraph, substring = true)
        val layouts = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the text's layout, which gives
        // character boxes for a phrase inside one larger text node.
        node.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layouts)
        // indexOf(link) + 2 picks the second character after the opening bracket, so the tap lands
        // inside the link phrase and not on its edge. If the phrase is missing, indexOf gives -1
        // and the tap falls on the text's second character.
        val box = layouts[0].getBoundingBox(layouts[0].layoutInput.text.indexOf(link) + 2)
        node.performTouchInput { click(box.center) }
    }

    /** A second start: this activity closes, a new one launches (the stored session is all it has). */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * The first call closes the rule's own scenario, and later calls close the one this method
     * launched, so every relaunch closes the activity that is actually running.
     */
    private fun relaunch() {
        (scenario ?: app.compose.activityRule.scenario).close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @Test fun consentAcceptGoesOnAndLinksOpenTheirDocuments() {
        app.await("同意并继续")
        tapLink("第三方信息共享清单", "《隐私政策》")
        assertEquals("https://app-docs.example/docs/privacy", openedUrl())
        tapLink("第三方信息共享清单", "《第三方信息共享清单》")
        assertEquals("https://app-docs.example/docs/third-party-info-sharing", openedUrl())
        tapLink("用户协议", "《用户协议》")
        assertEquals("https://app-docs.example/docs/terms", openedUrl())
        app.acceptConsent()
        app.await("微信")
    }

    @Test fun consentDeclineExits() {
        app.await("不同意并退出")
        app.compose.onNodeWithText("不同意并退出").performClick()
        assertTrue(app.compose.activity.isFinishing)
    }

    @Test fun requiredUpdateBlocksWithRetryAndOpenStore() {
        app.settings.minSupportedBuild = 4
        app.acceptConsent()
        app.await("需要更新")
        app.compose.onNodeWithText("当前版本过低，请更新后继续使用。").assertExists()
        app.compose.onNodeWithText("前往更新").performClick()
        assertEquals("https://store.example/tiduan", openedUrl())
        app.compose.onNodeWithText("重试").performClick()
        // Lets the retry's check finish before asserting that the blocker is still up.
        app.compose.waitForIdle()
        app.compose.onNodeWithText("需要更新").assertExists()
        app.settings.minSupportedBuild = 1
        app.compose.onNodeWithText("重试").performClick()
        app.await("微信")
    }

    @Test fun requiredUpdateStaysWhenARetryCannotReachTheServer() {
        app.settings.minSupportedBuild = 4
        app.acceptConsent()
        app.await("需要更新")
        // With the server stopped, the retry cannot get an answer; the blocker must stay rather
        // than let the user through.
        app.server.stop()
        app.compose.onNodeWithText("重试").performClick()
        app.settle()
        // Moves the manual clock past the failed call's handling before the assertion.
        app.compose.mainClock.advanceTimeBy(1_000)
        app.compose.onNodeWithText("需要更新").assertExists()
    }

    @Test fun recommendedUpdateShowsItsDialog() {
        app.settings.minRecommendedBuild = 4
        app.acceptConsent()
        app.await("发现新版本，建议更新。")
        app.compose.onNodeWithText("前往更新").performClick()
        assertEquals("https://store.example/tiduan", openedUrl())
    }

    @Test fun sessionIsRestoredOnSecondStart() {
        app.signIn(phone)
        synchronized(app.server.state) { user.name = "小红" }
        relaunch()
        app.await("打卡")
        app.compose.onNodeWithText("我的").performClick()
        app.await("小红")
    }

    @Test fun phoneSignInCountdownResendAndErrors() {
        app.settings.smsResendSeconds = 2
        app.acceptConsent()
        app.await("微信")
        app.compose.onNode(app.agreementBox).performClick()
        app.compose.onNodeWithText("手机").performClick()
        app.await("手机号登录")
        // acceptConsent left the clock manual for the animating landing; the countdown below needs
        // it running on its own.
        app.compose.mainClock.autoAdvance = true
        app.compose.onNodeWithText("获取验证码").assertIsNotEnabled()
        // The test expects this number to leave the button disabled, while the number in phone
        // enables it.
        app.compose.onNodeWithText("手机号").performTextInput("12800138000")
        app.compose.onNodeWithText("获取验证码").assertIsNotEnabled()
        app.compose.onNodeWithText("手机号").performTextReplacement(phone)
        app.compose.onNodeWithText("获取验证码").performClick()
        app.compose.waitUntil(10_000) { app.shows("秒后可重新发送") }
        app.compose.onNodeWithText("秒后可重新发送", substring = true).assertIsNotEnabled()
        app.compose.waitUntil(10_000) { app.shows("重新发送验证码") }
        app.compose.onNodeWithText("重新发送验证码").performClick()
        app.compose.waitUntil(10_000) { app.shows("秒后可重新发送") }
        val code = app.smsCode(phone)
        // Bumps the last digit modulo 10, so the code is wrong but the same length: for example
        // "123459" becomes "123450".
        val wrong = code.dropLast(1) + (code.last() - '0' + 1) % 10
        app.compose.onNodeWithText("验证码").performTextInput(wrong)
        app.compose.onNodeWithText("登录").performClick()
        app.await("HTTP 400")
        app.compose.onNodeWithText(wrong).performTextReplacement(code)
        app.compose.onNodeWithText("登录").performClick()
        app.await("设置个人信息")
    }

    @Test fun loginDocumentsAndAgreementMustBeTicked() {
        app.acceptConsent()
        app.await("微信")
        for ((link, title) in listOf("《用户协议》" to "用户协议", "《隐私政策》" to "隐私政策")) {
            app.compose.onNodeWithText(link).performClick()
            app.await("关闭")
            app.compose.onNodeWithText(title).assertExists()
            app.compose.onNodeWithText("关闭").performClick()
            // Steps one frame per look until the document dialog has closed, because the clock is
            // still manual here.
            app.compose.waitUntil { app.compose.mainClock.advanceTimeByFrame(); !app.shows("关闭") }
        }

        val box = app.compose.onNode(app.agreementBox)
        // Without the box ticked, tapping "手机" should shake the box and not open phone sign-in.
        // Eight samples 32 ms apart cover 256 ms, and any left edge off the resting one counts as
        // a shake.
        val restingLeft = box.fetchSemanticsNode().boundsInRoot.left
        app.compose.onNodeWithText("手机").performClick()
        val lefts = (1..8).map { app.compose.mainClock.advanceTimeBy(32); box.fetchSemanticsNode().boundsInRoot.left }
        assertTrue("the agreement box shakes", lefts.any { it != restingLeft })
        assertFalse(app.shows("手机号登录"))
        box.performClick()
        app.compose.onNodeWithText("手机").performClick()
        app.await("手机号登录")
    }

    @Test fun profileSetupRulesAndBackSignsOut() {
        app.signIn(phone, completeProfile = false)
        // The grade list clears the message when it arrives: let it land first.
        app.settle()
        val name = app.compose.onNode(hasSetTextAction())
        name.performTextReplacement("  ")
        // The grade list, loading meanwhile, clears the message when it arrives: press again until it stays.
        app.compose.waitUntil(10_000) { app.compose.onNodeWithText("下一步").performClick(); app.shows("昵称不能为空。") }
        name.performTextReplacement("一二三四五六七")
        app.compose.onNodeWithText("下一步").performClick()
        app.await("昵称太长了，请换一个更短的称呼。")
        name.performTextReplacement(" 一二三四五六 ")
        app.compose.onNodeWithText("下一步").performClick()
        app.await("一二三四五六，你好啊")
        app.compose.onNodeWithContentDescription("女生，未选择").performClick()
        app.compose.onNodeWithText("初中二年级").performClick()
        app.compose.onNodeWithText("完成").performClick()
        app.await("打卡")
        synchronized(app.server.state) {
            assertEquals("一二三四五六", user.name)
            assertEquals("female", user.gender)
            assertEquals("grade-junior-2", user.educationGradeId)
        }

        // Clearing the completion time makes the next start land on profile setup again.
        synchronized(app.server.state) { user.profileCompletedAt = null }
        relaunch()
        app.await("设置个人信息")
        // Back on profile setup returns to the login landing, which animates every frame and never
        // idles, so the clock goes manual first.
        app.compose.mainClock.autoAdvance = false
        app.compose.onNodeWithContentDescription("返回").performClick()
        app.await("微信")
    }

    @Test fun pendingDeletionSignsOutOrRestores() {
        synchronized(app.server.state) {
            // A user linked to this phone, with the profile done and deletion requested, so the
            // phone sign-in lands on "账号注销中".
            app.server.state.createUser("小明").apply {
                linked += StandInState.Linked("account-1", "phone", this@StartJobsTest.phone, this@StartJobsTest.phone)
                profileCompletedAt = app.server.state.now()
                deletionRequestedAt = profileCompletedAt
            }
        }
        app.signIn(phone, completeProfile = false)
        app.await("账号注销中")
        app.compose.mainClock.autoAdvance = false
        app.compose.onNodeWithText("退出登录").performClick()
        app.await("微信")

        // Lets the second signIn request a code at once, without waiting out the resend countdown
        // from the first request.
        app.settings.smsResendSeconds = 0
        relaunch()
        app.signIn(phone, completeProfile = false)
        app.compose.onNodeWithText("恢复账号").performClick()
        app.await("打卡")
        // Restoring the account must clear the deletion time on the server.
        assertNull(synchronized(app.server.state) { user.deletionRequestedAt })
    }

    @Test fun doubleBackPressExits() {
        app.acceptConsent()
        app.await("微信")
        val activity = app.compose.activity
        // The first back press shows a toast and keeps the activity; a second press finishes it.
        app.compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        app.compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(activity.isFinishing)
    }

    @Test fun tabsBottomBarSwitchesHomeCheckInAndProfile() {
        app.signIn(phone)
        // The tabs must run without a platform action bar.
        assertNull(app.compose.activity.actionBar)
        app.await("跳绳")
        app.compose.onNodeWithText("打卡").performClick()
        app.await("创建小队或者班级")
        app.compose.onNodeWithText("我的").performClick()
        app.await("小学一年级")
        app.compose.onNodeWithText("首页").performClick()
        app.await("跳绳")
    }
}
