/*
 * STAND-IN for the app's API server: the in-memory state it keeps (accounts, sessions, teams,
 * check-ins, projects, files, orders). Nothing is persisted; a new server starts empty.
 */
package com.elberia.tiduan.stubs.server

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.JsonObject

/** The stand-in's own settings: update thresholds for the mobile config, limits by tier. */
data class StandInSettings(
    var minSupportedBuild: Int = 1,
    var minRecommendedBuild: Int = 1,
    var latestBuild: Int = 3,
    var latestVersion: String = "1.2",
    var storeUrl: String? = null,
    val zone: ZoneId = ZoneId.of("Asia/Shanghai"),
    val freeTeamMemberLimit: Int = 30,
    val vipTeamMemberLimit: Int = 200,
    val freeUserTeamCreationLimit: Int = 3,
    var smsResendSeconds: Long = 60,
    val smsDailyLimit: Int = 10,
    val reportsToHide: Int = 3,
)

class StandInState(val settings: StandInSettings, private val baseUrl: () -> String) {
    private val random = SecureRandom()
    fun newId(prefix: String): String = "$prefix-" + UUID.randomUUID().toString().replace("-", "").take(16)
    fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)
    fun today(): LocalDate = LocalDate.now(settings.zone)
    fun fileUrl(fileId: String): String = baseUrl() + "stand-in/files/$fileId"

    // ---- accounts and sessions ----
    class Linked(val id: String, val provider: String, val externalId: String, val phone: String? = null)
    class User(val id: String, val createdAt: Instant) {
        var name = ""
        var email = ""
        var emailIsSynthetic = true
        var gender: String? = null
        var educationGradeId: String = ""
        var avatarFileId: String? = null
        var profileCompletedAt: Instant? = null
        var deletionRequestedAt: Instant? = null
        val linked = mutableListOf<Linked>()
        val phone: String? get() = linked.firstOrNull { it.provider == "phone" }?.phone
    }
    class Session(val token: String, val id: String, val userId: String, val expiresAt: Instant)

    val users = linkedMapOf<String, User>()
    val sessions = mutableMapOf<String, Session>()

    fun userForSession(token: String?): User? {
        val session = token?.let { sessions[it] } ?: return null
        if (session.expiresAt.isBefore(now())) return null.also { sessions.remove(token) }
        return users[session.userId]
    }

    fun userByLinked(provider: String, externalId: String): User? =
        users.values.firstOrNull { user -> user.linked.any { it.provider == provider && it.externalId == externalId } }

    fun createUser(name: String): User = User(newId("user"), now()).also { user ->
        user.name = name
        user.email = "${user.id}@users.stand-in.invalid"
        user.educationGradeId = educationGrades.first().id
        users[user.id] = user
    }

    /** Opens a session and hands back its cookie, as the app's cookie interceptor stores it. */
    fun openSession(call: Call, user: User): Session {
        val session = Session(UUID.randomUUID().toString(), newId("session"), user.id, now().plus(30, ChronoUnit.DAYS))
        sessions[session.token] = session
        call.setCookie = "${StandInServer.SessionCookie}=${session.token}; Path=/; HttpOnly; SameSite=Lax"
        return session
    }

    fun sessionOf(call: Call): Session = sessions[call.sessionToken()] ?: unauthenticated()

    // ---- phone verification ----
    val devices = mutableSetOf<String>()
    class Challenge(val id: String, val phone: String, val scene: String, val userId: String?, val code: String, val sentAt: Instant, val expiresAt: Instant) {
        var used = false
    }
    val challenges = mutableListOf<Challenge>()
    class Takeover(val token: String, val phone: String, val userId: String, val expiresAt: Instant)
    val takeovers = mutableMapOf<String, Takeover>()

    fun randomCode(): String = (0 until 6).joinToString("") { random.nextInt(10).toString() }

    // ---- WeChat / Apple ----
    class AuthState(val state: String, val intent: String, val userId: String?, val expiresAt: Instant)
    val weChatStates = mutableMapOf<String, AuthState>()

    // ---- reference data ----
    data class Grade(val id: String, val code: String, val name: String, val stage: String, val stageName: String, val stageOrder: Int, val gradeOrder: Int)
    val educationGrades: List<Grade> = buildList {
        val stages = listOf(Triple("primary", "小学", 6), Triple("junior", "初中", 3), Triple("senior", "高中", 3))
        val numerals = listOf("一", "二", "三", "四", "五", "六")
        stages.forEachIndexed { stageIndex, (stage, stageName, count) ->
            for (grade in 1..count) add(Grade("grade-$stage-$grade", "${stage}_$grade", "${stageName}${numerals[grade - 1]}年级", stage, stageName, stageIndex + 1, grade))
        }
    }

    data class UnitDef(val code: String, val name: String, val dimension: String, val baseCode: String, val factorToBase: String, val decimalPlaces: Int)
    val units: List<UnitDef> = listOf(
        UnitDef("count", "个", "count", "count", "1", 0), UnitDef("times", "次", "count", "count", "1", 0),
        UnitDef("set", "组", "count", "count", "1", 0), UnitDef("lap", "圈", "count", "count", "1", 0),
        UnitDef("pole", "杆", "count", "count", "1", 0), UnitDef("character", "字", "count", "count", "1", 0),
        UnitDef("page", "页", "count", "count", "1", 0), UnitDef("book", "本", "count", "count", "1", 0),
        UnitDef("game", "局", "count", "count", "1", 0), UnitDef("ball", "球", "count", "count", "1", 0),
        UnitDef("shot", "发", "count", "count", "1", 0), UnitDef("hole", "洞", "count", "count", "1", 0),
        UnitDef("round", "回合", "count", "count", "1", 0), UnitDef("sword", "剑", "count", "count", "1", 0),
        UnitDef("dot", "点", "count", "count", "1", 0),
        UnitDef("ms", "毫秒", "time", "ms", "1", 0), UnitDef("s", "秒", "time", "ms", "1000", 2), UnitDef("min", "分钟", "time", "ms", "60000", 2),
        UnitDef("mm", "毫米", "length", "mm", "1", 0), UnitDef("cm", "厘米", "length", "mm", "10", 1),
        UnitDef("m", "米", "length", "mm", "1000", 2), UnitDef("km", "千米", "length", "mm", "1000000", 3),
        UnitDef("ml", "毫升", "volume", "ml", "1", 0), UnitDef("l", "升", "volume", "ml", "1000", 2),
        UnitDef("g", "克", "mass", "g", "1", 0), UnitDef("kg", "千克", "mass", "g", "1000", 2),
        UnitDef("point", "分", "score", "point", "1", 1), UnitDef("ring", "环", "score", "ring", "1", 1),
        UnitDef("percent", "%", "ratio", "percent", "1", 1), UnitDef("win_draw_loss", "胜平负", "outcome", "win_draw_loss", "1", 0),
    )

    data class IconPreset(val id: String, val code: String, val name: String) {
        val signature: String = MessageDigest.getInstance("SHA-256").digest(code.toByteArray()).joinToString("") { "%02x".format(it) }.take(16)
    }
    val iconPresets: List<IconPreset> = listOf(
        "jump-rope" to "跳绳", "jump-rope-time" to "计时跳绳", "sit-up" to "仰卧起坐", "push-up" to "俯卧撑",
        "pull-up" to "引体向上", "sprint" to "短跑", "long-distance-run" to "长跑", "long-jump" to "跳远",
        "sit-and-reach" to "坐位体前屈", "squat" to "深蹲", "plank" to "平板支撑", "badminton" to "羽毛球",
        "homework" to "作业", "textbook" to "阅读", "dumbbell" to "力量训练",
    ).map { (code, name) -> IconPreset("icon-$code", code, name) } + IconPreset("daily-record", "daily-record", "日常记录") // the app's quick daily-record project sends this id
    val iconsUpdatedAt: Instant = Instant.parse("2025-01-01T00:00:00Z")

    // ---- teams ----
    class Member(val id: String, val userId: String, var role: String, val createdAt: Instant) {
        var isAdmin = false
        var classRole: String? = null
        var displayName: String? = null
        var studentNumber: String? = null
    }
    class Team(val id: String, val teamType: String, val inviteCode: String, var creatorUserId: String, val createdAt: Instant) {
        var name = ""
        var description = ""
        var avatarFileId: String? = null
        var educationGradeId: String? = null
        var schoolName: String? = null
        var inviteJoinEnabled = true
        var memberCheckinManagementEnabled = false
        var updatedAt: Instant = createdAt
        val members = mutableListOf<Member>()
        fun memberOf(userId: String): Member? = members.firstOrNull { it.userId == userId }
    }
    val teams = linkedMapOf<String, Team>()

    fun newInviteCode(): String {
        repeat(100) {
            val code = (10_000_000 + random.nextInt(90_000_000)).toString()
            if (teams.values.none { it.inviteCode == code }) return code
        }
        conflict("Could not generate a unique team invite code")
    }

    // ---- projects ----
    class Variant(val id: String, var name: String, var unitCode: String?, var value: Double?, var isActive: Boolean, var isDefault: Boolean)
    class Project(val id: String, val creatorUserId: String?, val createdAt: Instant) {
        var name = ""
        var exerciseType = "measurement"
        var compareDirection = "higher_better"
        var allowNegativeResultValue = false
        var iconPresetId = ""
        var isActive = true
        var recognitionType: String? = null
        var recordMediaType = "video_or_photo"
        var resultUnitCode: String? = null
        var sortOrder = 0
        var targetEducationGradeIds: List<String> = emptyList()
        var updatedAt: Instant = createdAt
        var variants: List<Variant> = emptyList()
        var deleted = false
    }
    val projects = linkedMapOf<String, Project>()
    /** Per user: order of the visible list and which projects are hidden. */
    class ProjectPrefs(val order: MutableList<String>, val hidden: MutableSet<String> = mutableSetOf())
    val projectPrefs = mutableMapOf<String, ProjectPrefs>()

    init {
        fun system(id: String, name: String, icon: String, type: String, direction: String, unit: String?, media: String, recognition: String?, vararg variants: Variant) {
            projects[id] = Project(id, null, iconsUpdatedAt).apply {
                this.name = name; exerciseType = type; compareDirection = direction; iconPresetId = "icon-$icon"
                resultUnitCode = unit; recordMediaType = media; recognitionType = recognition; sortOrder = projects.size
                this.variants = variants.toList()
            }
        }
        system("project-jump-rope", "跳绳", "jump-rope", "measurement", "higher_better", "count", "video", "jump_rope",
            Variant("variant-jump-rope-30s", "30秒", "s", 30.0, true, false), Variant("variant-jump-rope-1min", "1分钟", "min", 1.0, true, true))
        system("project-sit-up", "仰卧起坐", "sit-up", "measurement", "higher_better", "count", "video_or_photo", null,
            Variant("variant-sit-up-1min", "1分钟", "min", 1.0, true, true))
        system("project-sprint", "50米跑", "sprint", "timing", "lower_better", "ms", "video_or_photo", null,
            Variant("variant-sprint-50m", "50米", "m", 50.0, true, true))
        system("project-long-jump", "立定跳远", "long-jump", "measurement", "higher_better", "cm", "video_or_photo", null,
            Variant("variant-long-jump", "立定跳远", null, null, true, true))
    }

    fun prefsOf(userId: String): ProjectPrefs = projectPrefs.getOrPut(userId) {
        ProjectPrefs(projects.values.filter { it.creatorUserId == null }.map { it.id }.toMutableList())
    }

    // ---- check-ins ----
    class Task(val id: String, val teamId: String, val creatorUserId: String, val createdAt: Instant, val source: String, val planId: String?) {
        var title = ""
        var projectId = ""
        var projectVariantId = ""
        var startDate = ""
        var endDate = ""
        var startReminderTime: String? = null
        var endReminderTime: String? = null
        var timezone = "Asia/Shanghai"
        var participantMode = "all"
        var participantUserIds: List<String> = emptyList()
        var requiresMediaEvidence = false
        var updatedAt: Instant = createdAt
        var deleted = false
    }
    val tasks = linkedMapOf<String, Task>()

    class Plan(val id: String, val teamId: String, val creatorUserId: String, val createdAt: Instant) {
        var name = ""
        var period = "daily"
        var activeWeekdays: List<Int> = emptyList()
        var endDate = ""
        var startReminderTime: String? = null
        var endReminderTime: String? = null
        var timezone = "Asia/Shanghai"
        var participantMode = "all"
        var participantUserIds: List<String> = emptyList()
        var projectId = ""
        var projectVariantId = ""
        var requiresMediaEvidence = false
        var status = "active"
        var updatedAt: Instant = createdAt
        var deleted = false
    }
    val plans = linkedMapOf<String, Plan>()

    class Target(val teamId: String, val checkinTaskId: String?)
    class Record(val id: String, val userId: String, val projectId: String, val projectVariantId: String, val source: String, val createdAt: Instant) {
        var recordedAt: Instant = createdAt
        var updatedAt: Instant = createdAt
        var resultValue: Double? = null
        var matchScoreFor: Int? = null
        var matchScoreAgainst: Int? = null
        var note: String? = null
        var coverFileId: String? = null
        var imageFileIds: List<String> = emptyList()
        var videoFileId: String? = null
        var rawVideoLocalRef: String? = null
        var rawVideoMetadata = JsonObject(emptyMap())
        var recognitionMetadata = JsonObject(emptyMap())
        var targets: List<Target> = emptyList()
    }
    val records = linkedMapOf<String, Record>()

    class Report(val id: String, val reporterUserId: String, val recordId: String, val reason: String, val detail: String?, val createdAt: Instant) {
        var status = "pending"
        var updatedAt: Instant = createdAt
    }
    val reports = linkedMapOf<String, Report>()

    // ---- files ----
    class StoredFile(val id: String, val ownerUserId: String, val fileType: String, val mimeType: String, val purpose: String, val fileName: String, val fileSize: Int) {
        var bytes: ByteArray? = null
        var status = "pending"
        var metadata = JsonObject(emptyMap())
    }
    val files = linkedMapOf<String, StoredFile>()

    // ---- billing ----
    class Order(val id: String, val orderNo: String, val purchaseId: String, val buyerUserId: String, val planId: String, val provider: String,
                val targetType: String, val targetId: String, val amountMinor: Int, val createdAt: Instant) {
        var status = "created"
        var paidAt: Instant? = null
        var updatedAt: Instant = createdAt
        var granted = false
    }
    val orders = linkedMapOf<String, Order>()
    class Entitlement(val id: String, val targetType: String, val targetId: String, val validFrom: Instant, var validUntil: Instant?, var computedAt: Instant)
    val entitlements = mutableMapOf<String, Entitlement>()

    fun activeEntitlement(targetType: String, targetId: String): Entitlement? =
        entitlements["$targetType:$targetId"]?.takeIf { it.validUntil == null || it.validUntil!!.isAfter(now()) }
}
