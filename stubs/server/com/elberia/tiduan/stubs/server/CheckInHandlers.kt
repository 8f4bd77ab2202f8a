/*
 * STAND-IN for the app's API server: check-in tasks and plans, team daily summary, score
 * statistics, exercise records (personal and per team) and reports, computed from what the app sent.
 */
package com.elberia.tiduan.stubs.server

import com.elberia.tiduan.core.auth.UserGender
import com.elberia.tiduan.core.team.TeamMemberClassRole
import com.elberia.tiduan.core.team.TeamMemberRole
import com.elberia.tiduan.core.tiduan.FileMetadata
import com.elberia.tiduan.core.tiduan.TiduanCheckInDailySummaryMemberStatus
import com.elberia.tiduan.core.tiduan.TiduanCheckInDailySummaryMemberView
import com.elberia.tiduan.core.tiduan.TiduanCheckInDailySummaryRecordView
import com.elberia.tiduan.core.tiduan.TiduanCheckInDailySummaryTaskView
import com.elberia.tiduan.core.tiduan.TiduanCheckInDailySummaryView
import com.elberia.tiduan.core.tiduan.TiduanCheckInParticipantMode
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanDeleteInput
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanDeleteMode
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanDeleteResponse
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanListResponse
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanPeriod
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanStatus
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanView
import com.elberia.tiduan.core.tiduan.TiduanCheckInProjectSummaryView
import com.elberia.tiduan.core.tiduan.TiduanCheckInProjectVariantSummaryView
import com.elberia.tiduan.core.tiduan.TiduanCheckInScoreAverageScope
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskDeleteInput
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskListResponse
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskParticipantView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskProgressView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskRecordSummaryView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskScoreAverageLineView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskScoreStatisticsMemberProfileView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskScoreStatisticsMemberView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskScoreStatisticsProjectView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskScoreStatisticsResultUnitView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskScoreStatisticsScoreView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskScoreStatisticsSummaryView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskScoreStatisticsTaskView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskScoreStatisticsTeamView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskScoreStatisticsUserView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskScoreStatisticsView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskSource
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskStatus
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTeamView
import com.elberia.tiduan.core.tiduan.TiduanCheckInUserView
import com.elberia.tiduan.core.tiduan.TiduanCompareDirection
import com.elberia.tiduan.core.tiduan.TiduanCreateCheckInPlanInput
import com.elberia.tiduan.core.tiduan.TiduanCreateCheckInTaskInput
import com.elberia.tiduan.core.tiduan.TiduanCreateExerciseRecordInput
import com.elberia.tiduan.core.tiduan.TiduanCreateReportInput
import com.elberia.tiduan.core.tiduan.TiduanCreateReportResponse
import com.elberia.tiduan.core.tiduan.TiduanCurrentCheckInTaskListResponse
import com.elberia.tiduan.core.tiduan.TiduanCurrentCheckInTaskView
import com.elberia.tiduan.core.tiduan.TiduanDeleteExerciseRecordInput
import com.elberia.tiduan.core.tiduan.TiduanDeleteExerciseRecordResponse
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordCheckinTaskView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordCurrentUserReportView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordListResponse
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordProjectView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordSource
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordTargetInput
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordTargetView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordTeamView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordUserView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordVariantView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import com.elberia.tiduan.core.tiduan.TiduanRemoveExerciseRecordTargetInput
import com.elberia.tiduan.core.tiduan.TiduanRemoveExerciseRecordTargetResponse
import com.elberia.tiduan.core.tiduan.TiduanReportReason
import com.elberia.tiduan.core.tiduan.TiduanTeamExerciseRecordScope
import com.elberia.tiduan.core.tiduan.TiduanUpdateCheckInPlanInput
import com.elberia.tiduan.core.tiduan.TiduanUpdateCheckInTaskInput
import com.elberia.tiduan.core.tiduan.TiduanUpdateExerciseRecordInput
import com.elberia.tiduan.core.tiduan.TiduanWithdrawReportInput
import com.elberia.tiduan.core.tiduan.TiduanWithdrawReportResponse
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeParseException
import kotlin.math.ceil

// ---- shared views ----

fun StandInState.checkInUser(userId: String): TiduanCheckInUserView =
    users.getValue(userId).let { TiduanCheckInUserView(email = it.email, id = it.id, name = it.name) }

/**
 * Trims the id first, so " p1 " finds p1. A project flagged deleted counts as missing, so new
 * tasks, plans and records can't point at it. Views elsewhere read projects with getValue instead,
 * so existing tasks and records of a deleted project still render.
 */
fun StandInState.projectOf(id: String): StandInState.Project = projects[id.trim()]?.takeIf { !it.deleted } ?: notFound("Exercise project was not found")

/**
 * Looks only among this project's own variants and trims the id. A variant id that exists under
 * another project is therefore reported as not found.
 */
fun StandInState.variantOf(project: StandInState.Project, variantId: String): StandInState.Variant =
    project.variants.firstOrNull { it.id == variantId.trim() } ?: notFound("Exercise project variant was not found")

/**
 * Copies the project's display fields into the check-in summary. The icon preset id is expanded
 * through iconPresetView.
 */
fun StandInState.projectSummary(project: StandInState.Project) = TiduanCheckInProjectSummaryView(
    allowNegativeResultValue = project.allowNegativeResultValue,
    iconPreset = iconPresetView(project.iconPresetId),
    id = project.id,
    name = project.name,
    recordMediaType = project.recordMediaType,
    resultUnitCode = project.resultUnitCode,
)

/**
 * Reads the project with getValue rather than projectOf, so a deleted project still yields its
 * variant summary. An id absent from the map throws NoSuchElementException. A missing variant
 * still goes through variantOf's not-found error.
 */
fun StandInState.variantSummary(projectId: String, variantId: String): TiduanCheckInProjectVariantSummaryView =
    variantOf(projects.getValue(projectId), variantId).let { TiduanCheckInProjectVariantSummaryView(id = it.id, name = it.name) }

/**
 * Only the exact string "lower_better" maps to lower_better. Any other stored value, including an
 * empty or unknown one, maps to higher_better.
 */
fun compareDirectionOf(wire: String): TiduanCompareDirection =
    if (wire == "lower_better") TiduanCompareDirection.lower_better else TiduanCompareDirection.higher_better

/**
 * Any exception from ZoneId.of is turned into the same validation error. This covers unknown
 * region ids and malformed text. Fixed offsets such as "+08:00" are accepted, because ZoneId.of
 * accepts them.
 */
private fun zoneOf(timezone: String): ZoneId = try { ZoneId.of(timezone) } catch (error: Exception) { invalid("Timezone must be a valid IANA timezone") }

/**
 * Null, empty or whitespace-only input gives null rather than an error. Callers that need the
 * value add !! or an elvis default. The field name only feeds the error message.
 */
private fun localDate(value: String?, field: String): LocalDate? = value?.trim()?.takeIf { it.isNotEmpty() }?.let {
    // LocalDate.parse takes strict ISO form, so a single-digit month or a slash separator is
    // rejected with the field's message.
    try { LocalDate.parse(it) } catch (error: DateTimeParseException) { invalid("$field must be a valid yyyy-MM-dd date") }
}

/**
 * Returns the requested slice, the total item count and the page count. Example: 45 items with
 * pageSize 20 gives 3 pages. Page 3 drops 40 and keeps the last 5. Page 4 is an empty list, not an
 * error. An empty input gives total 0 and 0 pages.
 */
private fun <T> page(items: List<T>, page: Int, pageSize: Int): Triple<List<T>, Int, Int> {
    // The page is 1-based and the size is capped at 100. Some routes narrow the size further
    // before calling this.
    ensure(page >= 1 && pageSize in 1..100, "Invalid pagination")
    val total = items.size
    // The page count is the total divided by the page size, rounded up in floating point.
    return Triple(items.drop((page - 1) * pageSize).take(pageSize), total, ceil(total / pageSize.toDouble()).toInt())
}

// ---- results ----

fun StandInState.unitOf(code: String?): StandInState.UnitDef? = units.firstOrNull { it.code == code }

/**
 * Rounds half-up to the unit's decimal places, or to 2 when the unit code is null or unknown.
 * Trailing zeros are then dropped. Example: 185.0 with 1 place becomes "185". 1.005 with 2 places
 * becomes "1.01", because BigDecimal.valueOf keeps the decimal text. toPlainString stops 100 from
 * printing as 1E+2.
 */
fun StandInState.display(value: Double, unitCode: String?): String =
    BigDecimal.valueOf(value).setScale(unitOf(unitCode)?.decimalPlaces ?: 2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

/**
 * Multiplies by the unit's factorToBase, which is held as a decimal string, or by "1" when the
 * unit is unknown. Example: 1.5 with factor "60" gives "90". A factor string that BigDecimal can't
 * parse throws NumberFormatException.
 */
fun StandInState.base(value: Double, unitCode: String?): String =
    BigDecimal.valueOf(value).multiply(BigDecimal(unitOf(unitCode)?.factorToBase ?: "1")).stripTrailingZeros().toPlainString()

/** Best first: lower values for lower_better projects, higher ones otherwise. */
fun StandInState.bestFirst(project: StandInState.Project): Comparator<StandInState.Record> =
    compareBy<StandInState.Record> { it.resultValue == null }.thenBy { record ->
        record.resultValue?.let { if (project.compareDirection == "lower_better") it else -it }
    }

// ---- participants and tasks ----

fun StandInState.participantIds(team: StandInState.Team, mode: String, selected: List<String>): List<String> {
    // The member list is read live, so participants of an existing task or plan change as people
    // join or leave the team.
    val members = team.members
    // Each mode keeps team order. class_* modes keep members whose classRole is "student", and the
    // gendered ones also need a matching gender on the user. A member without a user entry drops
    // out of those. include keeps only selected ids that are still members. exclude keeps every
    // member not selected. Ids that are not members are silently ignored.
    return when (mode) {
        "all" -> members.map { it.userId }
        "class_students" -> members.filter { it.classRole == "student" }.map { it.userId }
        "class_female_students" -> members.filter { it.classRole == "student" && users[it.userId]?.gender == "female" }.map { it.userId }
        "class_male_students" -> members.filter { it.classRole == "student" && users[it.userId]?.gender == "male" }.map { it.userId }
        "include" -> members.map { it.userId }.filter { it in selected }
        "exclude" -> members.map { it.userId }.filter { it !in selected }
        else -> invalid("Unknown participant mode")
    }
}

/**
 * Compares ISO date strings, which sort like the dates because yyyy-MM-dd is zero-padded. Only a
 * day after endDate, in the task's own zone, counts as ended. A task whose start date is still
 * ahead reports active.
 */
fun StandInState.taskStatus(task: StandInState.Task): TiduanCheckInTaskStatus =
    if (LocalDate.now(zoneOf(task.timezone)).toString() > task.endDate) TiduanCheckInTaskStatus.ended else TiduanCheckInTaskStatus.active

/**
 * A record belongs to a task when any of its targets names both this task and this team. The
 * author's current participation and the task's deleted flag are not checked.
 */
fun StandInState.taskRecords(task: StandInState.Task): List<StandInState.Record> =
    records.values.filter { record -> record.targets.any { it.teamId == task.teamId && it.checkinTaskId == task.id } }

/**
 * Completion is the earliest recordedAt among this user's records for the task, so later records
 * don't move it. With no record, completedAt is null and updatedAt falls back to the task's own
 * updatedAt. The id joins task and user as "taskId:userId".
 */
private fun StandInState.participantView(task: StandInState.Task, userId: String, taskRecords: List<StandInState.Record>): TiduanCheckInTaskParticipantView {
    val completedAt = taskRecords.filter { it.userId == userId }.minOfOrNull { it.recordedAt }
    return TiduanCheckInTaskParticipantView(
        completedAt = completedAt?.toString(),
        createdAt = task.createdAt.toString(),
        id = "${task.id}:$userId",
        updatedAt = (completedAt ?: task.updatedAt).toString(),
        user = checkInUser(userId),
    )
}

/**
 * Recomputes participants, progress and records from current state on every call. Nothing is
 * cached on the task.
 */
fun StandInState.taskView(task: StandInState.Task): TiduanCheckInTaskView {
    // The team is resolved through teamOf.
    val team = teamOf(task.teamId)
    // Participants come from the team's current members, so an "all" task also counts people who
    // joined after it was created.
    val participants = participantIds(team, task.participantMode, task.participantUserIds)
    // Gathered once here and shared by the participant views, the progress count and the record
    // list.
    val taskRecords = taskRecords(task)
    // The project is read with getValue, so a task whose project was later flagged deleted still
    // renders.
    val project = projects.getValue(task.projectId)
    // Progress counts only participants with at least one record. A record by someone no longer a
    // participant still shows in records but adds nothing to the count. Records are listed newest
    // first. participantMode and source are stored as enum names, by applyTask and the Task
    // constructors here, so valueOf finds them.
    return TiduanCheckInTaskView(
        createdAt = task.createdAt.toString(),
        creator = checkInUser(task.creatorUserId),
        endDate = task.endDate,
        endReminderTime = task.endReminderTime,
        id = task.id,
        participantMode = TiduanCheckInParticipantMode.valueOf(task.participantMode),
        participants = participants.map { participantView(task, it, taskRecords) },
        participantUserIds = task.participantUserIds,
        planId = task.planId,
        progress = TiduanCheckInTaskProgressView(
            completedParticipantCount = participants.count { id -> taskRecords.any { it.userId == id } },
            participantCount = participants.size,
        ),
        project = projectSummary(project),
        projectVariant = variantSummary(task.projectId, task.projectVariantId),
        records = taskRecords.sortedByDescending { it.recordedAt }.map { record ->
            TiduanCheckInTaskRecordSummaryView(
                id = record.id,
                recordedAt = record.recordedAt.toString(),
                resultDisplayUnitCode = project.resultUnitCode,
                resultValueDisplay = record.resultValue?.let { display(it, project.resultUnitCode) },
                user = checkInUser(record.userId),
            )
        },
        requiresMediaEvidence = task.requiresMediaEvidence,
        selectedParticipantCount = participants.size,
        source = TiduanCheckInTaskSource.valueOf(task.source),
        startDate = task.startDate,
        startReminderTime = task.startReminderTime,
        status = taskStatus(task),
        team = TiduanCheckInTeamView(id = task.teamId),
        timezone = task.timezone,
        title = task.title,
        updatedAt = task.updatedAt.toString(),
    )
}

/**
 * A trimmed view for the current-tasks list. It is built from the full taskView, so progress and
 * status match the detail route exactly.
 */
private fun StandInState.currentTaskView(task: StandInState.Task, userId: String): TiduanCurrentCheckInTaskView {
    // The full view is built even though only part of it is used. currentUserParticipant is null
    // when the caller is not a participant.
    val full = taskView(task)
    return TiduanCurrentCheckInTaskView(
        creator = full.creator,
        currentUserParticipant = full.participants.firstOrNull { it.user.id == userId },
        endDate = task.endDate,
        endReminderTime = task.endReminderTime,
        id = task.id,
        progress = full.progress,
        project = full.project,
        projectVariant = full.projectVariant,
        requiresMediaEvidence = task.requiresMediaEvidence,
        source = full.source,
        startDate = task.startDate,
        startReminderTime = task.startReminderTime,
        status = full.status,
        timezone = task.timezone,
        title = task.title,
    )
}

/**
 * Managers may always create tasks and plans. Other members may do so only while the team's
 * memberCheckinManagementEnabled setting is on.
 */
private fun StandInState.canCreateCheckIns(team: StandInState.Team, member: StandInState.Member) =
    member.isManager() || team.memberCheckinManagementEnabled

/**
 * Membership is checked first, so a non-member is refused by membership before any role check.
 */
private fun StandInState.requireManageItem(teamId: String, userId: String, creatorUserId: String) {
    val (_, member) = membership(teamId, userId)
    // A manager may change anything in the team. Anyone else may change only items they created.
    if (!member.isManager() && creatorUserId != userId) forbidden("Only the creator or a team manager can change this")
}

/**
 * Shared by tasks and plans. It rejects without changing anything, so callers run it before
 * assigning fields.
 */
private fun StandInState.validateSchedule(team: StandInState.Team, mode: TiduanCheckInParticipantMode, ids: List<String>, startTime: String?, endTime: String?) {
    // unknown is the enum's fallback for unrecognised wire values, so it is rejected here.
    ensure(mode != TiduanCheckInParticipantMode.unknown, "Unknown participant mode")
    // Every class_ mode needs a team whose teamType is "class".
    if (mode.name.startsWith("class_")) ensure(team.teamType == "class", "Class participant modes need a class")
    // Only include and exclude read the id list. They need at least one id, and every id must be a
    // current member. For other modes the ids are not checked and are later dropped.
    if (mode == TiduanCheckInParticipantMode.include || mode == TiduanCheckInParticipantMode.exclude) {
        ensure(ids.isNotEmpty() && ids.all { id -> team.memberOf(id) != null }, "Selected participants must be team members")
    }
    // Each reminder that is present must be a 24-hour HH:mm value within 07:00 to 22:00 inclusive.
    // The range check compares strings, which works because the format is fixed-width. So "22:00"
    // passes, while "22:01" and "06:59" fail.
    listOf(startTime, endTime).filterNotNull().forEach { ensure(it.matches(Regex("^([01]\\d|2[0-3]):[0-5]\\d$")) && it in "07:00".."22:00", "Reminder time must be between 07:00 and 22:00") }
}

/**
 * Validates every input before assigning anything, so a rejected request leaves the task as it
 * was. Both the create and the update route use it. On update the project, variant and team come
 * from the existing task.
 */
private fun StandInState.applyTask(task: StandInState.Task, input: TiduanCreateCheckInTaskInput, team: StandInState.Team) {
    // Only validates the timezone. The string is stored as given, and each later use parses it
    // again.
    zoneOf(input.timezone)
    val start = localDate(input.startDate, "Start date")!!
    val end = localDate(input.endDate, "End date")!!
    // Equal dates make a one-day task. Dates are compared as LocalDate here and as strings in the
    // filters elsewhere.
    ensure(end >= start, "End date must be on or after start date")
    validateSchedule(team, input.participantMode, input.participantUserIds, input.startReminderTime, input.endReminderTime)
    // Goes through projectOf, so updating a task whose project was since flagged deleted is
    // refused.
    val project = projectOf(input.projectId)
    // Only checks that the variant belongs to the project. The trimmed input id is what gets
    // stored.
    variantOf(project, input.projectVariantId)
    // A missing or blank title falls back to the project's name.
    val title = input.title?.trim()?.takeIf { it.isNotEmpty() } ?: project.name
    // Length is counted in UTF-16 chars, so the limit is 80 chars of the trimmed title.
    ensure(title.length <= 80, "Title must be at most 80 characters")
    task.title = title
    task.projectId = project.id
    task.projectVariantId = input.projectVariantId.trim()
    // Stored in normalized ISO form, so the string comparisons in the filters and in taskStatus
    // line up.
    task.startDate = start.toString()
    task.endDate = end.toString()
    task.startReminderTime = input.startReminderTime
    task.endReminderTime = input.endReminderTime
    task.timezone = input.timezone
    task.participantMode = input.participantMode.name
    // Ids are kept only for include and exclude, and distinct keeps the first occurrence of each.
    // Other modes store an empty list, so stale ids from an earlier mode are cleared.
    task.participantUserIds = if (input.participantMode == TiduanCheckInParticipantMode.include || input.participantMode == TiduanCheckInParticipantMode.exclude) input.participantUserIds.distinct() else emptyList()
    task.requiresMediaEvidence = input.requiresMediaEvidence
    // Only updatedAt moves. createdAt and the creator stay as set at construction.
    task.updatedAt = now()
}

// ---- plans ----

/** The dates a plan's task covers for "today" in the plan's zone, or null when the plan has none then. */
private fun planOccurrence(plan: StandInState.Plan): Pair<LocalDate, LocalDate>? {
    // "Today" is taken in the plan's own zone, so two plans can see different days at the same
    // instant.
    val today = LocalDate.now(zoneOf(plan.timezone))
    // endDate was written by applyPlan in ISO form, so parsing it back succeeds.
    val end = LocalDate.parse(plan.endDate)
    // A plan past its end date produces nothing. Plans have no start date, so any earlier day
    // qualifies.
    if (today > end) return null
    // Saturday and Sunday count as the weekend.
    val weekend = today.dayOfWeek == DayOfWeek.SATURDAY || today.dayOfWeek == DayOfWeek.SUNDAY
    // daily yields today when today's ISO weekday number (Monday 1 to Sunday 7) is in
    // activeWeekdays. weekday and weekend each yield a single day. weekly yields today through
    // this ISO week's Sunday, clipped to the end date. Checked on a Wednesday that gives Wednesday
    // to Sunday, or Wednesday to Friday when the plan ends on Friday. Unknown periods yield null.
    return when (plan.period) {
        "daily" -> (today to today).takeIf { today.dayOfWeek.value in plan.activeWeekdays }
        "weekday" -> (today to today).takeIf { !weekend }
        "weekend" -> (today to today).takeIf { weekend }
        "weekly" -> today to minOf(today.with(DayOfWeek.SUNDAY), end)
        else -> null
    }
}

/** Generates the current period's task of each active plan of the team, once. */
fun StandInState.generatePlanTasks(teamId: String) {
    // Plans are materialised lazily. This runs from the current-task and task-list reads and after
    // a plan is created or updated, not on a task's detail read. Only undeleted plans with status
    // "active" take part.
    plans.values.filter { it.teamId == teamId && !it.deleted && it.status == "active" }.forEach { plan ->
        val (start, end) = planOccurrence(plan) ?: return@forEach
        // Any undeleted task of this plan that overlaps the occurrence blocks a new one. A weekly
        // plan read again on Thursday finds its Wednesday-to-Sunday task and adds nothing. A
        // deleted generated task no longer blocks, so the next read generates a replacement.
        val existing = tasks.values.any { it.planId == plan.id && !it.deleted && it.startDate <= end.toString() && it.endDate >= start.toString() }
        // This check keeps generation to one task per occurrence however many reads happen.
        if (existing) return@forEach
        // The task is credited to the plan's creator, with source "plan" and planId set. Its
        // createdAt is the moment of generation.
        val task = StandInState.Task(newId("task"), teamId, plan.creatorUserId, now(), "plan", plan.id).apply {
            // Plan settings are copied into the task when it is generated. Editing the plan later
            // does not reach tasks already generated.
            title = plan.name; projectId = plan.projectId; projectVariantId = plan.projectVariantId
            startDate = start.toString(); endDate = end.toString(); startReminderTime = plan.startReminderTime; endReminderTime = plan.endReminderTime
            timezone = plan.timezone; participantMode = plan.participantMode; participantUserIds = plan.participantUserIds
            requiresMediaEvidence = plan.requiresMediaEvidence
        }
        // The task is stored under its fresh id, so the read that triggered generation sees it.
        tasks[task.id] = task
    }
}

/**
 * generatedTaskCount counts the plan's undeleted tasks. selectedParticipantCount is computed from
 * the team's current members, not from when the plan was made.
 */
fun StandInState.planView(plan: StandInState.Plan): TiduanCheckInPlanView {
    // The team is resolved here because the participant count needs its member list.
    val team = teamOf(plan.teamId)
    return TiduanCheckInPlanView(
        activeWeekdays = plan.activeWeekdays,
        createdAt = plan.createdAt.toString(),
        creator = checkInUser(plan.creatorUserId),
        endDate = plan.endDate,
        endReminderTime = plan.endReminderTime,
        generatedTaskCount = tasks.values.count { it.planId == plan.id && !it.deleted },
        id = plan.id,
        name = plan.name,
        participantMode = TiduanCheckInParticipantMode.valueOf(plan.participantMode),
        participantUserIds = plan.participantUserIds,
        period = TiduanCheckInPlanPeriod.valueOf(plan.period),
        project = projectSummary(projects.getValue(plan.projectId)),
        projectVariant = variantSummary(plan.projectId, plan.projectVariantId),
        requiresMediaEvidence = plan.requiresMediaEvidence,
        selectedParticipantCount = participantIds(team, plan.participantMode, plan.participantUserIds).size,
        startReminderTime = plan.startReminderTime,
        status = TiduanCheckInPlanStatus.valueOf(plan.status),
        team = TiduanCheckInTeamView(id = plan.teamId),
        timezone = plan.timezone,
        updatedAt = plan.updatedAt.toString(),
    )
}

/**
 * Like applyTask, it checks everything before the first assignment, so a rejected create or update
 * changes nothing. The project and variant are not parameters: they are set once at creation and
 * never change.
 */
private fun StandInState.applyPlan(
    plan: StandInState.Plan, team: StandInState.Team, name: String?, period: TiduanCheckInPlanPeriod, weekdays: List<Int>, endDate: String,
    startTime: String?, endTime: String?, timezone: String, mode: TiduanCheckInParticipantMode, ids: List<String>,
    requiresMedia: Boolean, status: TiduanCheckInPlanStatus,
) {
    // Both enums' unknown fallback is rejected with one shared message.
    ensure(period != TiduanCheckInPlanPeriod.unknown && status != TiduanCheckInPlanStatus.unknown, "Invalid request")
    // The end date is parsed the same way as for tasks.
    val end = localDate(endDate, "End date")!!
    // The end date is checked against today in the timezone being set. Updating a plan whose end
    // has passed therefore also needs a new end date.
    ensure(end >= LocalDate.now(zoneOf(timezone)), "End date must be today or a future local date")
    // Weekdays use ISO numbering, 1 for Monday to 7 for Sunday, with no repeats.
    ensure(weekdays.all { it in 1..7 } && weekdays.distinct().size == weekdays.size, "Active weekdays must be unique days 1 to 7")
    // Daily plans need at least one weekday, and every other period must send an empty list.
    // Example: a weekly plan with [1] is rejected, and so is a daily plan with [].
    ensure((period == TiduanCheckInPlanPeriod.daily) == weekdays.isNotEmpty(), "Only daily plans have active weekdays, and they need at least one")
    validateSchedule(team, mode, ids, startTime, endTime)
    // The project comes from the plan itself. The route has already checked it, or set it at
    // creation.
    val project = projects.getValue(plan.projectId)
    // A missing or blank name falls back to the project name.
    plan.name = name?.trim()?.takeIf { it.isNotEmpty() } ?: project.name
    plan.period = period.name
    // Weekdays are stored sorted, so [5, 1] is stored as [1, 5].
    plan.activeWeekdays = weekdays.sorted()
    plan.endDate = end.toString()
    plan.startReminderTime = startTime
    plan.endReminderTime = endTime
    plan.timezone = timezone
    plan.participantMode = mode.name
    // As for tasks, ids are kept only for include and exclude, with duplicates removed.
    plan.participantUserIds = if (mode == TiduanCheckInParticipantMode.include || mode == TiduanCheckInParticipantMode.exclude) ids.distinct() else emptyList()
    plan.requiresMediaEvidence = requiresMedia
    plan.status = status.name
    plan.updatedAt = now()
}

// ---- records ----

private fun StandInState.recordTeamName(teamId: String): String = teams[teamId]?.name ?: ""

/**
 * Builds a record as the caller sees it. Report state, personal best and task status are derived
 * on each call from current maps.
 */
fun StandInState.recordView(record: StandInState.Record, callerId: String): TiduanExerciseRecordView {
    val project = projects.getValue(record.projectId)
    // variantOf fails when the record's variant has been removed from its project.
    val variant = variantOf(project, record.projectVariantId)
    val user = users.getValue(record.userId)
    // Only pending reports count. Withdrawn ones drop out, which can make a hidden record visible
    // again.
    val pending = reports.values.filter { it.recordId == record.id && it.status == "pending" }
    // The record is hidden once its pending reports reach the settings threshold.
    val hidden = pending.size >= settings.reportsToHide
    // Personal best compares only the author's records of the same project and variant that have a
    // value, best first by the project's direction. A record without a result is never the
    // personal best.
    val best = records.values.filter { it.userId == record.userId && it.projectId == record.projectId && it.projectVariantId == record.projectVariantId && it.resultValue != null }
        .sortedWith(bestFirst(project)).firstOrNull()
    // hiddenAt is the creation time of the report that reached the threshold, read by position in
    // the pending list. With a threshold of 3 and 4 pending reports, it is the third's time. Unit
    // and value fields are all null when the record has no result. Target tasks are looked up
    // without the deleted filter, and a missing team shows an empty name.
    return TiduanExerciseRecordView(
        id = record.id,
        compareDirection = compareDirectionOf(project.compareDirection),
        coverFileId = record.coverFileId,
        createdAt = record.createdAt.toString(),
        currentUserReport = pending.firstOrNull { it.reporterUserId == callerId }?.let { report ->
            TiduanExerciseRecordCurrentUserReportView(createdAt = report.createdAt.toString(), detail = report.detail, id = report.id,
                reason = TiduanReportReason.valueOf(report.reason), status = report.status, updatedAt = report.updatedAt.toString())
        },
        hiddenAt = if (hidden) pending[settings.reportsToHide - 1].createdAt.toString() else null,
        hiddenReason = if (hidden) "reported" else null,
        hiddenReportCount = pending.size,
        imageFileIds = record.imageFileIds,
        isPersonalBest = best?.id == record.id,
        matchScoreAgainst = record.matchScoreAgainst,
        matchScoreFor = record.matchScoreFor,
        moderationStatus = if (hidden) "hidden" else "visible",
        note = record.note,
        project = TiduanExerciseRecordProjectView(allowNegativeResultValue = project.allowNegativeResultValue, iconPreset = iconPresetView(project.iconPresetId), id = project.id, name = project.name),
        projectVariant = TiduanExerciseRecordVariantView(id = variant.id, name = variant.name, unitCode = variant.unitCode, value = variant.value?.let { display(it, variant.unitCode) }),
        rawVideoLocalRef = record.rawVideoLocalRef,
        rawVideoMetadata = record.rawVideoMetadata,
        recognitionMetadata = record.recognitionMetadata,
        recordedAt = record.recordedAt.toString(),
        resultBaseUnitCode = record.resultValue?.let { unitOf(project.resultUnitCode)?.baseCode },
        resultDisplayUnitCode = record.resultValue?.let { project.resultUnitCode },
        resultValueBase = record.resultValue?.let { base(it, project.resultUnitCode) },
        resultValueDisplay = record.resultValue?.let { display(it, project.resultUnitCode) },
        source = TiduanExerciseRecordSource.valueOf(record.source),
        targets = record.targets.map { target ->
            TiduanExerciseRecordTargetView(
                checkinTaskId = target.checkinTaskId,
                checkinTask = target.checkinTaskId?.let { tasks[it] }?.let { task ->
                    TiduanExerciseRecordCheckinTaskView(endDate = task.endDate, id = task.id, startDate = task.startDate, status = taskStatus(task), title = task.title)
                },
                team = TiduanExerciseRecordTeamView(id = target.teamId, name = recordTeamName(target.teamId)),
            )
        },
        updatedAt = record.updatedAt.toString(),
        user = TiduanExerciseRecordUserView(avatarFileId = user.avatarFileId, avatarUrl = user.avatarFileId?.let(::fileUrl), email = user.email, id = user.id, name = user.name),
        videoFileId = record.videoFileId,
    )
}

/** Checks each target: the team is the caller's, a task belongs to it, is running and includes the caller. */
private fun StandInState.validTargets(userId: String, record: StandInState.Record, targets: List<TiduanExerciseRecordTargetInput>, keep: List<StandInState.Target>): List<StandInState.Target> {
    // At most 20 targets per record, counted before any other check.
    ensure(targets.size <= 20, "Targets must contain at most 20 entries")
    // Targets are checked and converted in input order. The first failing target rejects the whole
    // request.
    val result = targets.map { input ->
        val taskId = input.checkinTaskId?.trim()?.takeIf { it.isNotEmpty() }
        // On update, a target the record already has passes unchecked. It stays even after its
        // task has ended or the caller has left that team.
        val existing = keep.firstOrNull { it.teamId == input.teamId && it.checkinTaskId == taskId }
        if (existing != null) return@map existing
        // New targets require the caller to be a member of the target team.
        val (team, _) = membership(input.teamId, userId)
        if (taskId != null) {
            // The task must belong to this same team and not be deleted.
            val task = tasks[taskId]?.takeIf { it.teamId == team.id && !it.deleted } ?: notFound("Check-in task was not found")
            val today = LocalDate.now(zoneOf(task.timezone)).toString()
            // Attaching is allowed only between the start and end dates inclusive, in the task's
            // own zone. Again these are ISO string comparisons.
            if (today < task.startDate || today > task.endDate) conflict("Check-in task is not active")
            // Participation is judged by the task's mode against current team members.
            if (userId !in participantIds(team, task.participantMode, task.participantUserIds)) forbidden("You are not a participant of this check-in task")
            // A record counts for a task only with the task's exact project and variant.
            ensure(task.projectId == record.projectId && task.projectVariantId == record.projectVariantId, "Record project does not match the check-in task")
            // Reads the media fields already set on the record. The routes therefore assign files
            // before calling this.
            if (task.requiresMediaEvidence && record.videoFileId == null && record.imageFileIds.isEmpty()) invalid("Media evidence is required for this check-in task")
        }
        // The team id comes from membership rather than from raw input.
        StandInState.Target(team.id, taskId)
    }
    // Each team and task pair may appear once. A team may appear once as free and once per task.
    // So [{A, none}, {A, t1}] passes and [{A, t1}, {A, t1}] is rejected. Kept targets count too.
    ensure(result.distinctBy { "${it.teamId}:${it.checkinTaskId}" }.size == result.size, "Duplicate exercise record target")
    return result
}

/**
 * Null passes through as null. A given id must name a file owned by the caller whose status is
 * "ready". The same id is returned, so callers can assign the result directly.
 */
private fun StandInState.ownFile(userId: String, fileId: String?): String? = fileId?.also { id ->
    val file = files[id]
    if (file == null || file.ownerUserId != userId || file.status != "ready") invalid("File was not found or not uploaded")
}

/**
 * Checks first, then assigns all three fields. A null value is allowed and stores a record with no
 * result.
 */
private fun StandInState.applyResult(record: StandInState.Record, project: StandInState.Project, value: Double?, scoreFor: Int?, scoreAgainst: Int?) {
    // NaN and infinite values are rejected. Null passes this check.
    ensure(value == null || value.isFinite(), "Result value must be a number")
    // Negative values pass only for projects that allow them.
    if (value != null && value < 0 && !project.allowNegativeResultValue) invalid("Result value must not be negative")
    // The two match scores come together or not at all, each within 0 to 200. For 3 with no
    // against is rejected.
    ensure((scoreFor == null) == (scoreAgainst == null) && listOfNotNull(scoreFor, scoreAgainst).all { it in 0..200 }, "Match scores must be between 0 and 200 and given together")
    record.resultValue = value
    record.matchScoreFor = scoreFor
    record.matchScoreAgainst = scoreAgainst
}

/**
 * The author sees their own record. Anyone else sees it through membership in any team the record
 * targets. The report route uses this.
 */
private fun StandInState.visibleToCaller(record: StandInState.Record, userId: String): Boolean =
    record.userId == userId || record.targets.any { teams[it.teamId]?.memberOf(userId) != null }

/**
 * Null or "recorded_desc" sorts newest first. "best" groups by project id, compared as strings,
 * and orders each group by that project's direction with resultless records last. Variants are not
 * separated. Other sort values are rejected.
 */
private fun StandInState.sortRecords(list: List<StandInState.Record>, sort: String?): List<StandInState.Record> = when (sort) {
    null, "recorded_desc" -> list.sortedByDescending { it.recordedAt }
    "best" -> list.sortedWith(compareBy<StandInState.Record> { it.projectId }.then { a, b -> bestFirst(projects.getValue(a.projectId)).compare(a, b) })
    else -> invalid("Unknown sort")
}

/**
 * Tries an ISO instant first, then a timestamp whose offset has no colon such as "+0000", then a
 * plain date. A plain date maps to its start of day in the zone. For an upper bound it maps to the
 * next day's start, which the list route treats as exclusive, so the whole day is included.
 */
private fun recordedBound(value: String?, endOfDay: Boolean, zone: ZoneId): Instant? = value?.trim()?.takeIf { it.isNotEmpty() }?.let {
    // A failed parse falls through to the next form instead of raising an error.
    runCatching { Instant.parse(it) }.getOrNull()
        ?: runCatching { java.time.OffsetDateTime.parse(it, java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]xx")).toInstant() }.getOrNull() // the app's "+0000" offsets
        ?: localDate(it, "Recorded date")!!.let { day -> if (endOfDay) day.plusDays(1).atStartOfDay(zone).toInstant() else day.atStartOfDay(zone).toInstant() }
}

/**
 * Registers every check-in, plan, summary, record and report route on the server. Each handler
 * resolves the caller with call.user() and works on the shared call.state.
 */
fun checkInRoutes(server: StandInServer) = with(server) {
    // ---- tasks ----
    route("GET", "/api/tiduan/checkin-tasks/current") { call ->
        val user = call.user()
        // Each handler keeps call.state in a local and reads and writes it directly.
        val state = call.state
        // teamId is required, and the caller must be a member of that team.
        val (team, _) = state.membership(call.query["teamId"] ?: invalid("teamId is required"), user.id)
        // Pending plan occurrences are generated before reading, so a plan's task for today shows
        // on the first read.
        state.generatePlanTasks(team.id)
        // An invalid date is rejected. A missing or blank one falls back to state.today().
        val date = (localDate(call.query["date"], "Date") ?: state.today()).toString()
        // A task is current when its date range covers the date, compared as ISO strings. Deleted
        // tasks are left out.
        val current = state.tasks.values.filter { it.teamId == team.id && !it.deleted && it.startDate <= date && it.endDate >= date }
            .sortedBy { it.startReminderTime ?: "" }
        // Each task is viewed for the caller, so currentUserParticipant reflects who is asking.
        call.ok(TiduanCurrentCheckInTaskListResponse(tasks = current.map { state.currentTaskView(it, user.id) }))
    }
    // The team's full task list, with optional filters on date, source and status, paged.
    route("GET", "/api/tiduan/checkin-tasks") { call ->
        val user = call.user()
        val state = call.state
        // As with the current list, teamId is required and membership is checked.
        val (team, _) = state.membership(call.query["teamId"] ?: invalid("teamId is required"), user.id)
        // Generation runs here too, so a plan's occurrence appears in the list on first read.
        state.generatePlanTasks(team.id)
        // activeDate is normalized through LocalDate, so the string comparisons below line up.
        val activeDate = localDate(call.query["activeDate"], "Active date")?.toString()
        // source and status are matched against the raw query text. Status is computed live, so
        // one task moves from active to ended as days pass.
        val list = state.tasks.values.filter { task ->
            task.teamId == team.id && !task.deleted &&
                (activeDate == null || (task.startDate <= activeDate && task.endDate >= activeDate)) &&
                (call.query["source"] == null || task.source == call.query["source"]) &&
                (call.query["status"] == null || state.taskStatus(task).name == call.query["status"])
        }.sortedWith(compareByDescending<StandInState.Task> { it.startDate }.thenByDescending { it.createdAt })
        // page and pageSize go through the shared range check in page.
        val (items, total, pages) = page(list, call.queryInt("page"), call.queryInt("pageSize"))
        // The response echoes the requested page and size next to the computed totals.
        call.ok(TiduanCheckInTaskListResponse(page = call.queryInt("page"), pageSize = call.queryInt("pageSize"), tasks = items.map { state.taskView(it) }, total = total, totalPages = pages))
    }
    // A deleted task reads as not found. This route does not generate plan tasks.
    route("GET", "/api/tiduan/checkin-tasks/{taskId}") { call ->
        val user = call.user()
        // The task is found first, so a missing id fails before any membership check.
        val task = call.state.tasks[call.param("taskId")]?.takeIf { !it.deleted } ?: notFound("Check-in task was not found")
        // The caller must belong to the task's team. A member of another team is refused even
        // though the task exists.
        call.state.membership(task.teamId, user.id)
        call.ok(call.state.taskView(task))
    }
    // Creates a manual task once the caller passes the team's creation rule.
    route("POST", "/api/tiduan/checkin-tasks") { call ->
        val user = call.user()
        val input = call.body<TiduanCreateCheckInTaskInput>()
        val state = call.state
        val (team, member) = state.membership(input.teamId, user.id)
        // canCreateCheckIns applies the manager-or-setting rule.
        if (!state.canCreateCheckIns(team, member)) forbidden("Only team managers can create check-in tasks")
        // Manual tasks have no plan, and the caller becomes the creator.
        val task = StandInState.Task(state.newId("task"), team.id, user.id, state.now(), "manual", null)
        // applyTask fails before assigning anything, and the task is stored only after it passes.
        // A rejected request leaves nothing behind.
        state.applyTask(task, input, team)
        state.tasks[task.id] = task
        call.ok(state.taskView(task))
    }
    // Updates a task's schedule, title, participants and media rule.
    route("POST", "/api/tiduan/checkin-tasks/update") { call ->
        val user = call.user()
        val input = call.body<TiduanUpdateCheckInTaskInput>()
        val state = call.state
        // A deleted task reads as not found.
        val task = state.tasks[input.taskId]?.takeIf { !it.deleted } ?: notFound("Check-in task was not found")
        // Only the creator or a team manager may update.
        state.requireManageItem(task.teamId, user.id, task.creatorUserId)
        // The create input is rebuilt with the task's own project, variant and team, so an update
        // can't move a task to another project or team.
        state.applyTask(task, TiduanCreateCheckInTaskInput(
            endDate = input.endDate, endReminderTime = input.endReminderTime, participantMode = input.participantMode,
            participantUserIds = input.participantUserIds, projectId = task.projectId, projectVariantId = task.projectVariantId,
            requiresMediaEvidence = input.requiresMediaEvidence, startDate = input.startDate, startReminderTime = input.startReminderTime,
            teamId = task.teamId, timezone = input.timezone, title = input.title,
        ), state.teamOf(task.teamId))
        // The response is the refreshed full view.
        call.ok(state.taskView(task))
    }
    // Soft-deletes a task.
    route("POST", "/api/tiduan/checkin-tasks/delete") { call ->
        val user = call.user()
        // A task already deleted reads as not found, so a second delete fails.
        val task = call.state.tasks[call.body<TiduanCheckInTaskDeleteInput>().taskId]?.takeIf { !it.deleted } ?: notFound("Check-in task was not found")
        // The creator-or-manager rule again.
        call.state.requireManageItem(task.teamId, user.id, task.creatorUserId)
        // The view is built before the flag is set, so the response shows the task as it was.
        val view = call.state.taskView(task)
        // Only flagged. Records keep their targets, which still name this task.
        task.deleted = true
        // The pre-delete view is returned.
        call.ok(view)
    }
    // Score statistics for one task.
    route("GET", "/api/tiduan/checkin-tasks/{taskId}/score-statistics") { call ->
        val user = call.user()
        val state = call.state
        // A deleted task reads as not found.
        val task = state.tasks[call.param("taskId")]?.takeIf { !it.deleted } ?: notFound("Check-in task was not found")
        // The team returned by membership feeds the statistics.
        val (team, _) = state.membership(task.teamId, user.id)
        // See scoreStatistics below.
        call.ok(state.scoreStatistics(task, team))
    }

    // ---- plans ----
    route("GET", "/api/tiduan/checkin-plans") { call ->
        val user = call.user()
        val state = call.state
        // teamId is required, and membership is checked.
        val (team, _) = state.membership(call.query["teamId"] ?: invalid("teamId is required"), user.id)
        // Both bounds are normalized to ISO strings.
        val from = localDate(call.query["fromDate"], "From date")?.toString()
        val to = localDate(call.query["toDate"], "To date")?.toString()
        // fromDate keeps plans ending on or after it. toDate keeps plans created on or before it,
        // by creation day in each plan's own zone. period and status match the stored strings
        // exactly.
        val list = state.plans.values.filter { plan ->
            plan.teamId == team.id && !plan.deleted &&
                (from == null || plan.endDate >= from) &&
                (to == null || plan.createdAt.atZone(zoneOf(plan.timezone)).toLocalDate().toString() <= to) &&
                (call.query["period"] == null || plan.period == call.query["period"]) &&
                (call.query["status"] == null || plan.status == call.query["status"])
        }.sortedByDescending { it.createdAt }
        // The shared pagination rules apply.
        val (items, total, pages) = page(list, call.queryInt("page"), call.queryInt("pageSize"))
        // The page and size are echoed as requested.
        call.ok(TiduanCheckInPlanListResponse(page = call.queryInt("page"), pageSize = call.queryInt("pageSize"), plans = items.map { state.planView(it) }, total = total, totalPages = pages))
    }
    // Creates a plan and immediately generates its current task.
    route("POST", "/api/tiduan/checkin-plans") { call ->
        val user = call.user()
        val input = call.body<TiduanCreateCheckInPlanInput>()
        val state = call.state
        val (team, member) = state.membership(input.teamId, user.id)
        // The same creation rule as for tasks.
        if (!state.canCreateCheckIns(team, member)) forbidden("Only team managers can create check-in plans")
        // The project and variant are checked here because applyPlan never looks at the input's
        // ids.
        val project = state.projectOf(input.projectId)
        state.variantOf(project, input.projectVariantId)
        // The project and variant are fixed at creation. The update route can't change them.
        val plan = StandInState.Plan(state.newId("plan"), team.id, user.id, state.now()).apply {
            projectId = project.id; projectVariantId = input.projectVariantId.trim()
        }
        // All other fields are validated and assigned before the plan is stored.
        state.applyPlan(plan, team, input.name, input.period, input.activeWeekdays, input.endDate, input.startReminderTime, input.endReminderTime,
            input.timezone, input.participantMode, input.participantUserIds, input.requiresMediaEvidence, input.status)
        // The plan is stored only after validation passes.
        state.plans[plan.id] = plan
        // Generation runs right away, so a plan active today already has today's task in the first
        // list.
        state.generatePlanTasks(team.id)
        call.ok(state.planView(plan))
    }
    // Updates a plan and regenerates its occurrences.
    route("POST", "/api/tiduan/checkin-plans/update") { call ->
        val user = call.user()
        val input = call.body<TiduanUpdateCheckInPlanInput>()
        val state = call.state
        // The plan must belong to the teamId the caller sent, or it reads as not found.
        val plan = state.plans[input.planId]?.takeIf { !it.deleted && it.teamId == input.teamId } ?: notFound("Check-in plan was not found")
        // The creator-or-manager rule.
        state.requireManageItem(plan.teamId, user.id, plan.creatorUserId)
        // The team is resolved again through teamOf for validation.
        state.applyPlan(plan, state.teamOf(plan.teamId), input.name, input.period, input.activeWeekdays, input.endDate, input.startReminderTime,
            input.endReminderTime, input.timezone, input.participantMode, input.participantUserIds, input.requiresMediaEvidence, input.status)
        // An undeleted task already generated for the current occurrence blocks a new one. Today's
        // existing task therefore keeps its old settings.
        state.generatePlanTasks(plan.teamId)
        // The response is the refreshed plan view.
        call.ok(state.planView(plan))
    }
    // Ends a plan, either removing it with its tasks or keeping it as their source.
    route("POST", "/api/tiduan/checkin-plans/delete") { call ->
        val user = call.user()
        val input = call.body<TiduanCheckInPlanDeleteInput>()
        val state = call.state
        // A deleted plan reads as not found.
        val plan = state.plans[input.planId]?.takeIf { !it.deleted } ?: notFound("Check-in plan was not found")
        // The creator-or-manager rule.
        state.requireManageItem(plan.teamId, user.id, plan.creatorUserId)
        // Collected before any flag changes, so both counts in the response describe the tasks as
        // they were.
        val generated = state.tasks.values.filter { it.planId == plan.id && !it.deleted }
        // The view is taken before the plan changes, so the response shows it as it was.
        val view = state.planView(plan)
        // In both modes the plan is flagged deleted, so generation, listing and a second delete
        // all skip it.
        plan.deleted = true
        // Deleting the generated tasks removes the plan for good; keeping them keeps the plan as their source.
        if (input.deleteGeneratedTasks) {
            // Generated tasks are soft-deleted. Records targeting them keep those targets.
            generated.forEach { it.deleted = true }
            // The plan leaves the map entirely. Generated tasks are flagged, so planView is never
            // needed for it again.
            state.plans.remove(plan.id)
        } else {
            // Kept with status "inactive" as well as the deleted flag.
            plan.status = "inactive"
        }
        // Counts and mode follow the choice. Only the hard delete reports the plan's id.
        call.ok(TiduanCheckInPlanDeleteResponse(
            deletedGeneratedTaskCount = if (input.deleteGeneratedTasks) generated.size else 0,
            deletedPlanId = plan.id.takeIf { input.deleteGeneratedTasks },
            mode = if (input.deleteGeneratedTasks) TiduanCheckInPlanDeleteMode.hard_deleted else TiduanCheckInPlanDeleteMode.soft_deleted,
            plan = view,
            preservedGeneratedTaskCount = if (input.deleteGeneratedTasks) 0 else generated.size,
        ))
    }

    // ---- team daily summary ----
    route("GET", "/api/tiduan/checkin-teams/{teamId}/daily-summary") { call ->
        val user = call.user()
        // One row for each current team member on a given day.
        val state = call.state
        // Membership is required.
        val (team, _) = state.membership(call.param("teamId"), user.id)
        // The day defaults to state.today(). Records are matched to it in the settings zone, not
        // in a task's zone.
        val date = localDate(call.query["date"], "Date") ?: state.today()
        call.ok(TiduanCheckInDailySummaryView(
            date = date.toString(),
            members = team.members.map { member ->
                val latest = state.records.values.filter { record ->
                    record.userId == member.userId && record.targets.any { it.teamId == team.id } &&
                        record.recordedAt.atZone(state.settings.zone).toLocalDate() == date
                }.maxByOrNull { it.recordedAt }
                // A member counts as checked in when any record of theirs targets this team on
                // that day, free or task. latest is the newest of them.
                TiduanCheckInDailySummaryMemberView(
                    latestRecord = latest?.let { record ->
                        val cover = record.coverFileId?.let { state.files[it] }
                        // Tasks are listed from this team's targets only, and the lookup does not
                        // skip deleted tasks.
                        TiduanCheckInDailySummaryRecordView(
                            checkinTasks = record.targets.filter { it.teamId == team.id }.mapNotNull { it.checkinTaskId?.let(state.tasks::get) }
                                .map { TiduanCheckInDailySummaryTaskView(id = it.id, title = it.title) },
                            coverFileId = record.coverFileId,
                            coverMetadata = cover?.let { RequestJson.decodeFromJsonElement(FileMetadata.serializer(), it.metadata) } ?: FileMetadata(),
                            coverUrl = cover?.let { state.fileUrl(it.id) },
                            id = record.id,
                            project = state.projectSummary(state.projects.getValue(record.projectId)),
                            projectVariant = state.variantSummary(record.projectId, record.projectVariantId),
                            recordedAt = record.recordedAt.toString(),
                        )
                    },
                    role = TeamMemberRole.valueOf(member.role),
                    status = if (latest != null) TiduanCheckInDailySummaryMemberStatus.checked_in else TiduanCheckInDailySummaryMemberStatus.not_checked_in,
                    user = state.checkInUser(member.userId),
                )
            },
            team = TiduanCheckInTeamView(id = team.id),
        ))
    }

    // ---- exercise records ----
    route("GET", "/api/tiduan/exercise-records") { call ->
        val user = call.user()
        // Lists only the caller's own records, filtered and sorted, then paged.
        val state = call.state
        // The lower bound is inclusive, and a plain date means that day's start.
        val from = recordedBound(call.query["recordedFrom"], false, state.settings.zone)
        // The upper bound is exclusive, and a plain date means the next day's start, so the named
        // day is included.
        val to = recordedBound(call.query["recordedTo"], true, state.settings.zone)
        // Project and variant filters compare the raw query text with stored ids.
        val list = state.records.values.filter { record ->
            record.userId == user.id &&
                (call.query["projectId"] == null || record.projectId == call.query["projectId"]) &&
                (call.query["projectVariantId"] == null || record.projectVariantId == call.query["projectVariantId"]) &&
                (from == null || !record.recordedAt.isBefore(from)) && (to == null || record.recordedAt.isBefore(to))
        }
        // Sorted before paging, so a page is a slice of the sorted list.
        val (items, total, pages) = page(state.sortRecords(list, call.query["sort"]), call.queryInt("page"), call.queryInt("pageSize"))
        // Each record is viewed for the caller, which fills currentUserReport.
        call.ok(TiduanExerciseRecordListResponse(page = call.queryInt("page"), pageSize = call.queryInt("pageSize"), records = items.map { state.recordView(it, user.id) }, total = total, totalPages = pages))
    }
    // Records of any member for one team and day, either free or for one task.
    route("GET", "/api/tiduan/checkin-teams/{teamId}/exercise-records") { call ->
        val user = call.user()
        val state = call.state
        // Membership is required.
        val (team, _) = state.membership(call.param("teamId"), user.id)
        // The date is mandatory here, unlike the daily summary.
        val date = localDate(call.query["date"], "Date") ?: invalid("Date is required")
        val scope = call.query["scope"]
        // Scope must be "free" or "task".
        ensure(scope == "free" || scope == "task", "Scope must be free or task")
        // For "task" a checkinTaskId is required. For "free" it is ignored, and the filter matches
        // targets without a task.
        val taskId = call.query["checkinTaskId"]?.takeIf { scope == "task" } ?: if (scope == "task") invalid("Check-in task ID is required") else null
        // A record qualifies by its matching target, whoever wrote it. Its day is taken in the
        // settings zone.
        val list = state.records.values.filter { record ->
            record.targets.any { it.teamId == team.id && it.checkinTaskId == taskId } &&
                record.recordedAt.atZone(state.settings.zone).toLocalDate() == date
        }
        // This route allows up to 60 per page. page still enforces the lower bound of 1.
        val pageSize = call.queryInt("pageSize")
        ensure(pageSize <= 60, "Page size must be between 1 and 60")
        // Sorted, then paged.
        val (items, total, pages) = page(state.sortRecords(list, call.query["sort"]), call.queryInt("page"), pageSize)
        // The page size echoed here is the one checked above.
        call.ok(TiduanExerciseRecordListResponse(page = call.queryInt("page"), pageSize = pageSize, records = items.map { state.recordView(it, user.id) }, total = total, totalPages = pages))
    }
    // Creates a record for the caller. Every check runs before the record enters the map.
    route("POST", "/api/tiduan/exercise-records") { call ->
        val user = call.user()
        val input = call.body<TiduanCreateExerciseRecordInput>()
        val state = call.state
        // The source enum's unknown fallback is rejected.
        ensure(input.source != TiduanExerciseRecordSource.unknown, "Unknown exercise record source")
        val project = state.projectOf(input.projectId)
        val variant = state.variantOf(project, input.projectVariantId)
        // The project and the variant must both be active.
        ensure(project.isActive && variant.isActive, "Exercise project is not active")
        // recordedAt is the server's now. The app can't backdate it.
        val record = StandInState.Record(state.newId("record"), user.id, project.id, variant.id, input.source.name, state.now())
        // An invalid result stops here, before any file checks.
        state.applyResult(record, project, input.resultValue, input.matchScoreFor, input.matchScoreAgainst)
        // At most 9 images.
        ensure(input.imageFileIds.size <= 9, "Image file IDs must contain at most 9 entries")
        // Each image id must be the caller's ready file.
        record.imageFileIds = input.imageFileIds.mapNotNull { state.ownFile(user.id, it) }
        record.coverFileId = state.ownFile(user.id, input.coverFileId)
        // With images, the cover must be one of them. Without images, the cover may be any ready
        // file of the caller's, or null.
        ensure(record.imageFileIds.isEmpty() || record.coverFileId in record.imageFileIds, "Photo record coverFileId must be one of imageFileIds")
        // The video must also be the caller's ready file.
        record.videoFileId = state.ownFile(user.id, input.videoFileId)
        // A blank note becomes null. A non-blank note may be at most 200 chars after trimming.
        record.note = input.note?.trim()?.takeIf { it.isNotEmpty() }?.also { ensure(it.length <= 200, "Note must be at most 200 characters") }
        record.rawVideoLocalRef = input.rawVideoLocalRef
        record.rawVideoMetadata = input.rawVideoMetadata
        record.recognitionMetadata = input.recognitionMetadata
        // Targets come last because the media-evidence check reads the file fields set above.
        record.targets = state.validTargets(user.id, record, input.targets, emptyList())
        // The record is stored only after every check has passed.
        state.records[record.id] = record
        // The response is the new record as the caller sees it.
        call.ok(state.recordView(record, user.id))
    }
    // Edits the caller's own record. The result, cover, video, note and targets are all replaced.
    route("POST", "/api/tiduan/exercise-records/update") { call ->
        val user = call.user()
        val input = call.body<TiduanUpdateExerciseRecordInput>()
        val state = call.state
        // Someone else's record reads as not found, not as forbidden.
        val record = state.records[input.recordId]?.takeIf { it.userId == user.id } ?: notFound("Exercise record was not found")
        // All three values are replaced. Leaving one out of the request clears it.
        state.applyResult(record, state.projects.getValue(record.projectId), input.resultValue, input.matchScoreFor, input.matchScoreAgainst)
        // An unchanged cover id skips the ownership and status check. A new one must be the
        // caller's ready file.
        record.coverFileId = if (input.coverFileId == record.coverFileId) record.coverFileId else state.ownFile(user.id, input.coverFileId)
        // The same rule for the video.
        record.videoFileId = if (input.videoFileId == record.videoFileId) record.videoFileId else state.ownFile(user.id, input.videoFileId)
        // A missing or blank note clears it.
        record.note = input.note?.trim()?.takeIf { it.isNotEmpty() }
        // The raw video metadata is replaced as sent.
        record.rawVideoMetadata = input.rawVideoMetadata
        // Current targets go in as the keep list. Targets sent again stay without re-validation,
        // and targets left out are dropped.
        record.targets = state.validTargets(user.id, record, input.targets, record.targets)
        // Only updatedAt moves. recordedAt stays.
        record.updatedAt = state.now()
        call.ok(state.recordView(record, user.id))
    }
    // Permanently removes one of the caller's own records.
    route("POST", "/api/tiduan/exercise-records/delete") { call ->
        val user = call.user()
        val id = call.body<TiduanDeleteExerciseRecordInput>().recordId
        // Another user's record reads as not found.
        call.state.records[id]?.takeIf { it.userId == user.id } ?: notFound("Exercise record was not found")
        // A hard removal. Reports naming it stay in their map.
        call.state.records.remove(id)
        // The response echoes the removed id.
        call.ok(TiduanDeleteExerciseRecordResponse(recordId = id))
    }
    // Detaches a record from one team, either its free entry or one task, without deleting the
    // record.
    route("POST", "/api/tiduan/checkin-teams/{teamId}/exercise-records/remove-target") { call ->
        val user = call.user()
        val input = call.body<TiduanRemoveExerciseRecordTargetInput>()
        val state = call.state
        // The caller must belong to the team in the path.
        val (team, member) = state.membership(call.param("teamId"), user.id)
        val record = state.records[input.recordId] ?: notFound("Exercise record was not found")
        // The author may remove it, and so may any manager of this team.
        if (record.userId != user.id && !member.isManager()) forbidden("Only the record owner or a team manager can remove it")
        // taskId is used only for the task scope. The free scope matches the target without a
        // task.
        val taskId = input.checkinTaskId.takeIf { input.scope == TiduanTeamExerciseRecordScope.task }
        // Rejects the unknown scope, and a task scope that has no task id.
        ensure(input.scope != TiduanTeamExerciseRecordScope.unknown && (input.scope == TiduanTeamExerciseRecordScope.free || taskId != null), "Invalid request")
        // The target must exist on this record for this team and scope.
        val target = record.targets.firstOrNull { it.teamId == team.id && it.checkinTaskId == taskId } ?: notFound("Exercise record target was not found")
        // Removes that one target. Targets for other teams or tasks stay.
        record.targets = record.targets - target
        // updatedAt moves with the change.
        record.updatedAt = state.now()
        // The response describes the removed target.
        call.ok(TiduanRemoveExerciseRecordTargetResponse(checkinTaskId = taskId, recordId = record.id, removed = true, scope = input.scope, teamId = team.id))
    }

    // ---- reports ----
    route("POST", "/api/reports") { call ->
        val user = call.user()
        val input = call.body<TiduanCreateReportInput>()
        val state = call.state
        // Only exercise records can be reported, and the unknown reason is rejected.
        ensure(input.targetType == "tiduan_exercise_record" && input.reason != TiduanReportReason.unknown, "Invalid request")
        // A record the caller can't see reads as not found.
        val record = state.records[input.targetId]?.takeIf { state.visibleToCaller(it, user.id) } ?: notFound("Exercise record was not found")
        // Authors can't report their own records.
        if (record.userId == user.id) invalid("You cannot report your own record")
        // Only one pending report per reporter. After withdrawing, the same user may report again.
        if (state.reports.values.any { it.recordId == record.id && it.reporterUserId == user.id && it.status == "pending" }) conflict("You have already reported this record")
        // A blank detail becomes null.
        val report = StandInState.Report(state.newId("report"), user.id, record.id, input.reason.name, input.detail?.trim()?.takeIf { it.isNotEmpty() }, state.now())
        // Stored before counting, so the count below includes this report.
        state.reports[report.id] = report
        // Counts this record's pending reports, including the new one.
        val pending = state.reports.values.count { it.recordId == record.id && it.status == "pending" }
        // With a threshold of 3, the third pending report returns targetHidden true. recordView
        // hides the record from then on.
        call.ok(TiduanCreateReportResponse(reportId = report.id, status = report.status, targetHidden = pending >= state.settings.reportsToHide, targetId = record.id, targetType = input.targetType))
    }
    // Withdraws one of the caller's own pending reports.
    route("POST", "/api/reports/withdraw") { call ->
        val user = call.user()
        // Another user's report reads as not found.
        val report = call.state.reports[call.body<TiduanWithdrawReportInput>().reportId]?.takeIf { it.reporterUserId == user.id } ?: notFound("Report was not found")
        // Only a pending report can be withdrawn, so a second withdraw conflicts.
        if (report.status != "pending") conflict("Report can no longer be withdrawn")
        // The report leaves the pending counts, which can lift the record's hidden state.
        report.status = "withdrawn"
        // updatedAt records when it was withdrawn.
        report.updatedAt = call.state.now()
        // The response echoes the record the report was about.
        call.ok(TiduanWithdrawReportResponse(reportId = report.id, status = report.status, targetId = report.recordId, targetType = "tiduan_exercise_record"))
    }
}

/**
 * Ranks participants by their best task record and averages those bests. Everything is recomputed
 * from current members and records on each call.
 */
private fun StandInState.scoreStatistics(task: StandInState.Task, team: StandInState.Team): TiduanCheckInTaskScoreStatisticsView {
    // The project and its unit drive both the ranking direction and the display.
    val project = projects.getValue(task.projectId)
    // A null or unknown unit code leaves the unit view null.
    val unit = unitOf(project.resultUnitCode)
    // Records without a value can't rank, so they are dropped first.
    val taskRecords = taskRecords(task).filter { it.resultValue != null }
    // Participants come from the team's current members and the task's mode.
    val participants = participantIds(team, task.participantMode, task.participantUserIds)
    // Each participant maps to their single best record, or null when they have none.
    val best = participants.associateWith { id -> taskRecords.filter { it.userId == id }.sortedWith(bestFirst(project)).firstOrNull() }
    // Scored participants come first, best to worst, and unscored ones follow in team order. Bests
    // of 180 and 190 order as 190, 180 for higher_better and as 180, 190 for lower_better.
    val ordered = participants.sortedWith(compareBy<String> { best[it] == null }.thenBy { id ->
        best[id]?.resultValue?.let { if (project.compareDirection == "lower_better") it else -it }
    })
    // Averages the best values of participants in the scope, skipping unscored ones. With 180 and
    // 190 the average is 185. With no scores it is null.
    fun average(scope: TiduanCheckInScoreAverageScope, label: String): TiduanCheckInTaskScoreAverageLineView {
        // The gender scopes compare the user's gender with the scope name.
        val values = participants.filter { id -> scope == TiduanCheckInScoreAverageScope.all || users[id]?.gender == scope.name }.mapNotNull { best[it]?.resultValue }
        // The average is null when there are no values.
        val value = values.takeIf { it.isNotEmpty() }?.average()
        // The display and base forms use the same display and base helpers as single scores.
        return TiduanCheckInTaskScoreAverageLineView(displayText = value?.let { display(it, project.resultUnitCode) }, label = label, scope = scope,
            value = value, valueBase = value?.let { base(it, project.resultUnitCode) })
    }
    // Gives three average lines: all, female and male. isAvailable is false for daily_record
    // projects. X-axis avatars are shown when there are 30 participants or fewer. orderIndex
    // follows the ranking above.
    return TiduanCheckInTaskScoreStatisticsView(
        averageLines = listOf(average(TiduanCheckInScoreAverageScope.all, "平均"), average(TiduanCheckInScoreAverageScope.female, "女生平均"), average(TiduanCheckInScoreAverageScope.male, "男生平均")),
        isAvailable = project.exerciseType != "daily_record",
        members = ordered.mapIndexed { index, userId ->
            val member = team.memberOf(userId)!!
            // The user is read with getValue.
            val user = users.getValue(userId)
            // The display name falls back to the user's name. A gender other than "female" is
            // shown as male. A null unit code is sent as an empty string.
            TiduanCheckInTaskScoreStatisticsMemberView(
                member = TiduanCheckInTaskScoreStatisticsMemberProfileView(classRole = member.classRole?.let { TeamMemberClassRole.valueOf(it) },
                    displayName = member.displayName ?: user.name, role = TeamMemberRole.valueOf(member.role), studentNumber = member.studentNumber),
                orderIndex = index,
                participantId = "${task.id}:$userId",
                score = best[userId]?.let { record ->
                    TiduanCheckInTaskScoreStatisticsScoreView(displayText = display(record.resultValue!!, project.resultUnitCode), displayUnitCode = project.resultUnitCode ?: "",
                        recordId = record.id, recordedAt = record.recordedAt.toString(), value = record.resultValue!!, valueBase = base(record.resultValue!!, project.resultUnitCode))
                },
                user = TiduanCheckInTaskScoreStatisticsUserView(avatarFileId = user.avatarFileId, avatarUrl = user.avatarFileId?.let(::fileUrl), email = user.email,
                    gender = if (user.gender == "female") UserGender.female else UserGender.male, id = user.id, name = user.name),
            )
        },
        project = TiduanCheckInTaskScoreStatisticsProjectView(compareDirection = compareDirectionOf(project.compareDirection), id = project.id, name = project.name,
            resultUnit = unit?.let { TiduanCheckInTaskScoreStatisticsResultUnitView(code = it.code, decimalPlaces = it.decimalPlaces, factorToBase = it.factorToBase, isWinDrawLoss = it.code == "win_draw_loss", name = it.name) }),
        summary = TiduanCheckInTaskScoreStatisticsSummaryView(participantCount = participants.size, scoredParticipantCount = best.values.count { it != null },
            shouldShowXAxisAvatars = participants.size <= 30, unscoredParticipantCount = best.values.count { it == null }),
        task = TiduanCheckInTaskScoreStatisticsTaskView(endDate = task.endDate, id = task.id, startDate = task.startDate, status = taskStatus(task), title = task.title),
        team = TiduanCheckInTaskScoreStatisticsTeamView(id = team.id, name = team.name, teamType = teamTypeOf(team.teamType)),
    )
}
