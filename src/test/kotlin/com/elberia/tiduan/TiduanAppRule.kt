package com.elberia.tiduan

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.elberia.tiduan.stubs.android.AndroidKeyStoreStandIn
import com.elberia.tiduan.stubs.server.StandInServer
import com.elberia.tiduan.stubs.server.StandInSettings
import com.elberia.tiduan.stubs.server.StandInState
import dagger.hilt.internal.GeneratedComponentManager
import java.io.File
import okhttp3.OkHttpClient
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * The app as a new user starts it here: the server stand-in on a free port of this machine, the
 * app's server address pointed at it, then MainActivity under Robolectric.
 */
class TiduanAppRule(val settings: StandInSettings = StandInSettings()) : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()
    lateinit var server: StandInServer

    override fun apply(base: Statement, description: Description): Statement {
        val app = compose.apply(base, description)
        return object : Statement() {
            override fun evaluate() {
                AndroidKeyStoreStandIn.install()
                server = StandInServer(0, settings).start()
                System.setProperty("tiduan.api.baseUrl", server.baseUrl)
                try {
                    app.evaluate()
                } finally {
                    server.stop()
                }
            }
        }
    }

    /** The code the stand-in's SMS log shows for this phone. */
    fun smsCode(phone: String): String =
        synchronized(server.state) { server.state.challenges.last { it.phone == phone }.code }

    /**
     * True when the app's HTTP client has no call in flight: the stand-in may hold a change before
     * the app has its answer (a screen that swallows back while it waits, say).
     */
    fun requestsDone(): Boolean {
        val component = (compose.activity.application as GeneratedComponentManager<*>).generatedComponent()
        val provider = component.javaClass.getDeclaredField("provideOkHttpClientProvider").apply { isAccessible = true }.get(component)
        return (provider.javaClass.getMethod("get").invoke(provider) as OkHttpClient).dispatcher.runningCallsCount() == 0
    }

    /** On the recording screen: imports a photo from the album, answered as the system picker does. */
    fun pickAlbumPhoto(name: String) {
        compose.onNodeWithContentDescription("从相册导入").performClick()
        val photo = File(compose.activity.cacheDir, name).apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        val shadow = shadowOf(compose.activity)
        val request = generateSequence { shadow.nextStartedActivityForResult }.last()
        compose.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo))) }
    }

    /** True once a node shows this text (substring). */
    fun shows(text: String): Boolean =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits until [condition] holds in the stand-in's state and the app's calls are answered and
     * shown, idling the main looper on each look (a chain of requests resumes there between steps).
     * Before a tap: a load landing above a node moves it between a scroll and the tap.
     */
    fun settle(timeoutMillis: Long = 10_000, condition: StandInState.() -> Boolean = { true }) {
        compose.waitUntil(timeoutMillis) { compose.waitForIdle(); synchronized(server.state) { server.state.condition() } && requestsDone() }
        compose.waitForIdle()
    }

    /** Waits (up to 10 s, moving the test clock a frame per look) until a node shows this text. */
    fun await(text: String) = compose.waitUntil(10_000) { compose.mainClock.advanceTimeByFrame(); shows(text) }

    /**
     * Accepts the privacy consent if it is shown (the app goes on to the update check and login).
     * The login landing animates on every frame and never idles, so this leaves the test clock
     * manual (mainClock.autoAdvance = false; [await] moves it); set it back once off the landing.
     */
    fun acceptConsent() {
        compose.mainClock.autoAdvance = false
        compose.waitUntil(10_000) { compose.mainClock.advanceTimeByFrame(); shows("同意并继续") || shows("微信") }
        if (shows("同意并继续")) compose.onNodeWithText("同意并继续").performClick()
    }

    /** The login landing's agreement box (the clickable without text beside its label). */
    val agreementBox = hasClickAction() and hasAnySibling(hasText("已阅读并同意")) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)

    /** Consent, agreement, phone sign-in with the stand-in's code, profile setup: ends on the tabs
     * (or, with [completeProfile] false, wherever the sign-in lands). */
    fun signIn(phone: String, completeProfile: Boolean = true) {
        acceptConsent()
        await("微信")
        compose.onNode(agreementBox).performClick()
        compose.onNodeWithText("手机").performClick()
        await("手机号登录")
        compose.mainClock.autoAdvance = true
        compose.onNodeWithText("手机号").performTextInput(phone)
        compose.onNodeWithText("获取验证码").performClick()
        await("验证码已发送")
        compose.onNodeWithText("验证码").performTextInput(smsCode(phone))
        compose.onNodeWithText("登录").performClick()
        compose.waitUntil(10_000) { shows("设置个人信息") || shows("打卡") || shows("账号注销中") }
        if (!completeProfile) return
        if (shows("设置个人信息")) {
            compose.onNode(hasSetTextAction()).performTextReplacement("小明")
            compose.onNodeWithText("下一步").performClick()
            compose.onNodeWithText("男生", substring = true).performClick()
            await("一年级")
            compose.onNodeWithText("完成").performClick()
        }
        await("打卡")
    }
}
