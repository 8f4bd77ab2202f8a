package com.elberia.tiduan.feature.home

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.elberia.tiduan.TiduanAppRule
import com.elberia.tiduan.stubs.server.StandInState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** Issue 5 through MainActivity's Home tab against the server stand-in, as a new user. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeTabJobsTest {
    @get:Rule val app = TiduanAppRule()
    private val c get() = app.compose
    private val s get() = app.server.state

    private fun tap(text: String) {
        app.await(text)
        val node = c.onAllNodesWithText(text, substring = true)[0]
        runCatching { node.performScrollTo() }
        node.performClick()
    }
    private fun userId(phone: String) = synchronized(s) { s.users.values.first { it.phone == phone }.id }
    private fun serverHas(check: StandInState.() -> Boolean) = runCatching { c.waitUntil(10_000) { synchronized(s) { s.check() } } }
        .onFailure { println("Screen: " + c.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text] }) }.getOrThrow()

    @Test
    fun customProjectNeedsVipThenSaves() {
        app.signIn("13800000001")
        tap("项目管理")
        c.onNodeWithContentDescription("新建项目").performClick()
        app.await("计时跳绳")
        c.onNodeWithText("项目名称").performTextInput("跳远练习")
        c.onNodeWithText("子项名称").performTextInput("三次")
        tap("添加子项")
        tap("保存")
        app.await("创建体锻项目需开通 VIP")
        tap("关闭")
        assertEquals(0, synchronized(s) { s.projects.values.count { it.creatorUserId != null } })
        // Only the test grants personal VIP, in the stand-in's state; the app's check is unchanged.
        synchronized(s) {
            val id = userId("13800000001")
            s.entitlements["user:$id"] = StandInState.Entitlement("entitlement-test", "user", id, s.now(), null, s.now())
        }
        tap("保存")
        app.await("快速日常记录项目")
        serverHas { projects.values.any { it.name == "跳远练习" && it.variants.single().name == "三次" } }
    }

    @Test
    fun recordWithScoreAndAlbumPhotoShowsOnHomeThenIsDeleted() {
        // The recording screen's audio cues: Robolectric's MediaPlayer needs a media info for each sound.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        // CameraX's default implementation, named in camera-camera2's manifest, which this build doesn't merge.
        ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig())
        shadowOf(c.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        app.signIn("13800000002")
        // A team task for today on 仰卧起坐: the home page counts it once it refreshes after the submit.
        synchronized(s) {
            val id = userId("13800000002")
            val team = StandInState.Team(s.newId("team"), "team", s.newInviteCode(), id, s.now()).apply { name = "晨跑队" }
            team.members += StandInState.Member(s.newId("member"), id, "owner", s.now())
            s.teams[team.id] = team
            s.tasks["task-1"] = StandInState.Task("task-1", team.id, id, s.now(), "manual", null).apply {
                title = "仰卧起坐"; projectId = "project-sit-up"; projectVariantId = "variant-sit-up-1min"
                startDate = s.today().toString(); endDate = startDate
            }
        }
        tap("立定跳远")
        tap("图片")
        c.onNodeWithContentDescription("从相册导入").performClick()
        // The album picker's answer, as the system picker hands it back.
        val photo = File(c.activity.cacheDir, "jump.jpg").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        val shadow = shadowOf(c.activity)
        val request = generateSequence { shadow.nextStartedActivityForResult }.last()
        c.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo))) }
        tap("识别中")
        app.await("提交记录")
        c.onNodeWithText("成绩").performTextInput("185")
        tap("提交记录")
        c.waitUntil(20_000) { app.shows("记录详情") && app.shows("185") }
        serverHas { records.values.single().imageFileIds.size == 1 }
        c.onNodeWithContentDescription("返回").performClick()
        serverHas { app.shows("共 1 条") }
        app.await("待打卡 1")
        // The calendar: today's cell is the only one with records, so the only one that opens.
        c.onNode(hasClickAction() and isEnabled() and hasParent(hasScrollToIndexAction()) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)).performClick()
        tap("立定跳远 · 185")
        tap("删除记录")
        serverHas { records.isEmpty() }
        app.await("共 0 条")
    }
}
