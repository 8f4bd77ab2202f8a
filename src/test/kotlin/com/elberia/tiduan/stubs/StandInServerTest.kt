/*
 * Drives the app's own repositories, through StandInDevice, against a StandInServer made new
 * before each test and stopped after it, so tests share no server state. The device helper signs a
 * phone in and then sets a name, gender male and the first education grade. Expected errors are
 * checked by the app's mapped message text, which joins the server's message and its code. The
 * wrong-code case sends whichever of 000000 and 111111 differs from the logged code, so it can
 * never be right by chance. Server settings such as the resend delay and the build limits are
 * changed in place between calls to reach the other branches.
 */
package com.elberia.tiduan.stubs

import com.elberia.tiduan.core.auth.AuthSessionState
import com.elberia.tiduan.core.auth.UpdateUserProfileInput
import com.elberia.tiduan.core.auth.UserGender
import com.elberia.tiduan.core.network.TiduanApiError
import com.elberia.tiduan.core.network.tiduanApiErrorMessage
import com.elberia.tiduan.core.team.CreateTeamInput
import com.elberia.tiduan.core.team.JoinTeamByInviteCodeInput
import com.elberia.tiduan.core.team.TeamMemberClassRole
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.tiduan.BillingOrderStatus
import com.elberia.tiduan.core.tiduan.BillingProvider
import com.elberia.tiduan.core.tiduan.TiduanCheckInParticipantMode
import com.elberia.tiduan.core.tiduan.TiduanCreateCheckInTaskInput
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPeriod
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionScope
import com.elberia.tiduan.core.tiduan.TiduanUserExerciseProjectCreateInput
import com.elberia.tiduan.core.tiduan.TiduanUserExerciseProjectVariantInput
import com.elberia.tiduan.core.tiduan.pendingForCurrentUserCount
import com.elberia.tiduan.stubs.server.StandInServer
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class StandInServerTest {
    private lateinit var server: StandInServer

    @Before fun start() { server = StandInServer(0).start() }
    @After fun stop() = server.stop()

    private suspend fun device(phone: String, name: String): StandInDevice = StandInDevice(server).apply {
        signIn(phone)
        auth.updateUserProfile(UpdateUserProfileInput(auth.educationGrades().first().id, UserGender.male, name))
    }

    private suspend fun StandInDevice.createTeam(type: TeamType) = teams.createTeam(CreateTeamInput(
        educationGradeId = auth.educationGrades().first().id, inviteJoinEnabled = true, memberCheckinManagementEnabled = false,
        name = "一班", teamType = type,
    ))

    @Test fun phoneSignInKeepsACookieSessionAndAWrongCodeGetsTheMappedError() = runBlocking {
        val device = StandInDevice(server)
        device.auth.sendPhoneSignInCode("13800000001")
        val wrong = if (device.lastCode("13800000001") == "000000") "111111" else "000000"
        val error = runCatching { device.auth.signInWithPhone("13800000001", wrong) }.exceptionOrNull()
        assertEquals("Invalid verification code（phone_code_invalid）", error?.tiduanApiErrorMessage())

        val session = device.auth.signInWithPhone("13800000001", device.lastCode("13800000001"))
        assertTrue(session.user.requiresProfileSetup)
        assertEquals(UserGender.unknown, session.user.gender)
        device.auth.updateUserProfile(UpdateUserProfileInput(device.auth.educationGrades().last().id, UserGender.female, "小红"))
        device.auth.restoreSession()
        val user = (device.auth.state.value as AuthSessionState.Authenticated).session.user
        assertEquals(listOf("小红", "female"), listOf(user.name, user.gender.name))
        device.auth.requestAccountDeletion()
        server.settings.smsResendSeconds = 0
        assertTrue(device.signIn("13800000001").user.isPendingDeletion)
    }

    @Test fun mobileConfigComesFromTheSettingsAndAnOldBuildGets426() = runBlocking {
        val device = StandInDevice(server)
        server.settings.minRecommendedBuild = 5
        assertEquals(5, device.compatibility.refresh(currentBuild = 3).recommendedUpdate?.targetBuild)
        server.settings.minSupportedBuild = 4 // the app sends build 3
        // OkHttp hands an interceptor's non-IO exception to an async call only as a suppressed one of an IOException.
        val error = runCatching { device.projects.units() }.exceptionOrNull()
        val causes = generateSequence(error) { it.cause }.flatMap { sequenceOf(it) + it.suppressed }
        assertTrue(causes.any { it is TiduanApiError.UpdateRequired })
        assertEquals(4, device.compatibility.refresh(currentBuild = 3).requiredUpdate?.targetBuild)
    }

    @Test fun aStudentJoinsAClassByInviteCodeAndAnUnknownCodeGetsTheMappedError() = runBlocking {
        val teacher = device("13800000001", "王老师")
        val student = device("13800000002", "小明")
        val team = teacher.createTeam(TeamType.class_)
        val error = runCatching { student.teams.previewInviteCode("00000000") }.exceptionOrNull()
        assertEquals("Team invite code was not found（not_found）", error?.tiduanApiErrorMessage())

        assertEquals("一班", student.teams.previewInviteCode(team.inviteCode).name)
        student.teams.joinTeam(JoinTeamByInviteCodeInput(classRole = TeamMemberClassRole.student, inviteCode = team.inviteCode, studentNumber = "7"))
        val members = teacher.teams.listTeams().single().members
        assertEquals(listOf(TeamMemberClassRole.teacher to null, TeamMemberClassRole.student to "7"), members.map { it.classRole to it.studentNumber })
    }

    @Test fun aMemberChecksInOnATaskAndTheScoresCountIt() = runBlocking {
        val owner = device("13800000001", "队长")
        val member = device("13800000002", "队员")
        val team = owner.createTeam(TeamType.team)
        member.teams.joinTeam(JoinTeamByInviteCodeInput(inviteCode = team.inviteCode))
        val today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
        val task = owner.checkIns.createTask(TiduanCreateCheckInTaskInput(
            endDate = today, participantMode = TiduanCheckInParticipantMode.all, projectId = "project-sit-up",
            projectVariantId = "variant-sit-up-1min", requiresMediaEvidence = false, startDate = today, teamId = team.id, timezone = "Asia/Shanghai",
        ))
        assertEquals(1, member.checkIns.currentTasks(team.id).pendingForCurrentUserCount)
        member.checkIns.submitNoMediaTaskRecord(member.checkIns.task(task.id), resultValue = 42.0)
        assertEquals(0, member.checkIns.currentTasks(team.id).pendingForCurrentUserCount)
        val statistics = owner.checkIns.scoreStatistics(task.id)
        assertEquals(listOf(2, 1), listOf(statistics.summary.participantCount, statistics.summary.scoredParticipantCount))
        assertEquals(42.0, statistics.members.first().score?.value)
    }

    @Test fun aCreatedProjectCanBeHiddenFromTheVisibleList() = runBlocking {
        val device = device("13800000001", "小明")
        val icon = device.projects.iconPresetManifest().icons.first()
        val created = device.projects.createUserExerciseProject(TiduanUserExerciseProjectCreateInput(
            compareDirection = "higher_better", creatorType = "user", exerciseType = "measurement", iconPresetId = icon.id, isActive = true,
            name = "开合跳", recognitionType = null, recordMediaType = "video_or_photo", resultUnitCode = "count", sortOrder = 0,
            targetEducationGradeIds = emptyList(), variants = listOf(TiduanUserExerciseProjectVariantInput("v1", true, false, "1分钟", "min", 1.0)),
        ))
        val id = created.visibleProjects.last().project.id
        assertEquals("开合跳", created.visibleProjects.last().project.name)
        val hidden = device.projects.hideUserExerciseProject(id)
        assertTrue(hidden.visibleProjects.none { it.project.id == id })
        assertEquals(listOf(id), hidden.availableSections.first { it.section == "user_created" }.projects.map { it.project.id })
    }

    @Test fun anUploadedCoverResolvesToAUrlServingItsBytes() = runBlocking {
        val device = device("13800000001", "小明")
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        val file = device.files.uploadCoverJpegData(bytes, "cover.jpg")
        assertEquals("ready", file.status)
        val url = device.auth.resolveFiles(listOf(file.id)).files.single().url!!
        val served = device.client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, served)
    }

    @Test fun wechatSyncLeavesAnOrderUnpaidUntilATestMarksItPaid() = runBlocking {
        val device = device("13800000001", "小明")
        assertTrue(device.subscriptions.plans().isNotEmpty())
        assertNull(device.subscriptions.currentPersonalEntitlement())
        val intent = device.subscriptions.createPurchaseIntent(TiduanSubscriptionPeriod.month, BillingProvider.wechat, TiduanSubscriptionScope.user, null)
        assertEquals(intent.purchaseId, device.subscriptions.createPrepay(BillingProvider.wechat, intent.purchaseId).purchaseId)
        val unpaid = device.subscriptions.syncWechatPurchase(intent.purchaseId)
        assertEquals(BillingOrderStatus.pending_payment, unpaid.order.status)
        assertNull(unpaid.entitlement)

        server.markOrderPaid(intent.purchaseId)
        assertTrue(device.subscriptions.syncWechatPurchase(intent.purchaseId).entitlement != null)
        assertEquals(device.auth.state.value.let { (it as AuthSessionState.Authenticated).session.user.id }, device.subscriptions.currentPersonalEntitlement()?.targetId)
    }
}
