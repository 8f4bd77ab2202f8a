package com.elberia.tiduan.feature.home

import android.Manifest
import android.net.Uri
import android.provider.MediaStore
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.elberia.tiduan.TiduanAppRule
import com.elberia.tiduan.stubs.server.StandInState
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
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
    private fun tapIcon(description: String, index: Int = 0) {
        c.waitUntil(10_000) { c.onAllNodesWithContentDescription(description).fetchSemanticsNodes().size > index }
        c.onAllNodesWithContentDescription(description)[index].performClick()
    }
    private fun confirmDelete() {
        val button = hasText("删除") and hasAnyAncestor(isDialog())
        c.waitUntil(10_000) { c.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        c.onNode(button).performClick()
    }
    private fun userId(phone: String) = synchronized(s) { s.users.values.first { it.phone == phone }.id }
    private fun serverHas(check: StandInState.() -> Boolean) = runCatching { app.settle(condition = check) }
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
    fun projectsAreArrangedAndTheDailyRecordProjectNeedsVip() {
        app.signIn("13800000003")
        val id = userId("13800000003")
        fun order() = synchronized(s) { s.prefsOf(id).let { p -> p.order.filter { it !in p.hidden } } }
        tap("项目管理")
        app.await("首页显示")
        listOf("我创建的项目", "小队项目", "其他项目").forEach { app.await(it) }
        val first = order().first()
        // Reorder: the first visible project moves down one place.
        tapIcon("下移")
        serverHas { order()[1] == first }
        // Hide, then show it again from the hidden section.
        tapIcon("隐藏项目", 1)
        serverHas { first !in order() }
        tapIcon("显示项目")
        serverHas { first in order() }
        // The quick daily-record project: refused to a free user, created once VIP is granted (in the stand-in), then deleted.
        c.onNodeWithText("项目名称").performTextInput("喝水")
        c.onNodeWithText("创建").performScrollTo().performClick()
        app.await("创建体锻项目需开通 VIP")
        tap("关闭")
        synchronized(s) { s.entitlements["user:$id"] = StandInState.Entitlement("entitlement-test", "user", id, s.now(), null, s.now()) }
        c.onNodeWithText("创建").performClick()
        serverHas { projects.values.any { it.name == "喝水" && it.exerciseType == "daily_record" && it.id in order() } }
        tapIcon("删除项目")
        confirmDelete()
        serverHas { projects.values.single { it.name == "喝水" }.deleted }
    }

    @Test
    fun recordWithScoreAndAlbumPhotoShowsOnHomeIsSavedToTheGalleryThenDeleted() {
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
        app.pickAlbumPhoto("jump.jpg")
        tap("完成")
        app.await("提交记录")
        c.onNodeWithText("成绩").performTextInput("185")
        tap("提交记录")
        c.waitUntil(20_000) { app.shows("编辑") && app.shows("185") }
        serverHas { records.values.single().imageFileIds.size == 1 }
        c.onNodeWithContentDescription("返回").performClick()
        serverHas { app.shows("共 1 条") }
        app.await("待打卡 1")
        // The calendar: today's cell is the only one with records, so the only one that opens.
        c.onNode(hasClickAction() and isEnabled() and hasParent(hasScrollToIndexAction()) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)).performClick()
        tap("立定跳远 · 185")
        // Save the photo shown to the gallery. Robolectric has no media provider: the new entry's
        // bytes go to a stream the test registers for its Uri.
        val gallery = ByteArrayOutputStream()
        val resolver = shadowOf(c.activity.contentResolver)
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), gallery)
        tap("下载当前图片")
        serverHas { app.shows("已保存到相册") }
        assertEquals("image/jpeg", resolver.insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertArrayEquals(synchronized(s) { s.files.getValue(s.records.values.single().imageFileIds.single()).bytes }, gallery.toByteArray())
        // Edit: score and note, through the record screens the Home tab shares with the profile.
        tap("编辑")
        app.await("保存记录")
        c.onAllNodes(hasSetTextAction())[0].performTextReplacement("190")
        c.onAllNodes(hasSetTextAction())[1].performTextInput("第二次")
        tap("保存记录")
        serverHas { records.values.single().let { it.resultValue == 190.0 && it.note == "第二次" } }
        c.waitUntil(10_000) { app.shows("第二次") && !app.shows("保存记录") }
        tap("删除")
        confirmDelete()
        serverHas { records.isEmpty() }
        app.await("共 0 条")
    }
}
