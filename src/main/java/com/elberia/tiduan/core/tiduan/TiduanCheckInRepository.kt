/*
 * Checks and normalizes arguments for check-in tasks, check-in plans, exercise records, reports
 * and file lookups, then makes one call on the injected API service. Each public method first runs
 * its checks through require or explicit throws, so bad input fails with IllegalArgumentException
 * before any request goes out. Input objects pass through private normalized() extensions that
 * trim IDs, validate dates, reminder times and timezones, deduplicate lists and enforce count
 * limits, all built on the top-level helpers below. Several responses pass through
 * withoutUnknownResponseEnumValues before being returned. The only shared state is the precompiled
 * patterns, the constant bounds and the timezone ID set, which are fixed once built.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.file.BatchResolveFilesInput
import com.elberia.tiduan.core.file.BatchResolveFilesResponse
import com.elberia.tiduan.core.network.TiduanApiService
import kotlinx.serialization.json.JsonObject
import javax.inject.Inject
import javax.inject.Singleton
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@Singleton
class TiduanCheckInRepository @Inject constructor(
    private val api: TiduanApiService
) {
    /**
     * A null, empty or whitespace-only date is sent as null. A malformed date throws before the
     * request, as does a blank team ID.
     */
    suspend fun currentTasks(
        teamId: String,
        date: String? = null
    ): TiduanCurrentCheckInTaskListResponse {
        val normalizedTeamId = teamId.normalizedTeamId()
        return api.currentTiduanCheckInTasks(
            teamId = normalizedTeamId,
            date = date.normalizedOptionalLocalDate("Date")
        ).withoutUnknownResponseEnumValues()
    }

    /**
     * Paging must satisfy page >= 1 and pageSize in 1..100, so page 0 or pageSize 101 throws.
     * Source and status may be null, which leaves that filter off, but the unknown value is
     * rejected.
     */
    suspend fun listTasks(
        teamId: String,
        activeDate: String? = null,
        source: TiduanCheckInTaskSource? = null,
        status: TiduanCheckInTaskStatus? = null,
        page: Int = 1,
        pageSize: Int = 20
    ): TiduanCheckInTaskListResponse {
        require(page >= 1) { "Page must be at least 1." }
        require(pageSize in 1..100) { "Page size must be between 1 and 100." }
        // A null source passes this check because null != unknown.
        require(source != TiduanCheckInTaskSource.unknown) {
            "Unknown check-in task source cannot be submitted."
        }
        require(status != TiduanCheckInTaskStatus.unknown) {
            "Unknown check-in task status cannot be submitted."
        }
        return api.tiduanCheckInTasks(
            teamId = teamId.normalizedTeamId(),
            page = page,
            pageSize = pageSize,
            activeDate = activeDate.normalizedOptionalLocalDate("Active date"),
            source = source,
            status = status
        ).withoutUnknownResponseEnumValues()
    }

    /**
     * The paging rules match listTasks. Each date bound is optional, and blank bounds become null.
     */
    suspend fun listPlans(
        teamId: String,
        fromDate: String? = null,
        period: TiduanCheckInPlanPeriod? = null,
        status: TiduanCheckInPlanStatus? = null,
        toDate: String? = null,
        page: Int = 1,
        pageSize: Int = 20
    ): TiduanCheckInPlanListResponse {
        require(page >= 1) { "Page must be at least 1." }
        require(pageSize in 1..100) { "Page size must be between 1 and 100." }
        val normalizedFromDate = fromDate.normalizedOptionalLocalDate("From date")
        val normalizedToDate = toDate.normalizedOptionalLocalDate("To date")
        // The range is checked only when both bounds are present. Comparing the strings is
        // chronological because both already matched yyyy-MM-dd: "2024-02-01" >= "2024-01-31"
        // because '2' > '1' at the month digit.
        if (normalizedFromDate != null && normalizedToDate != null) {
            require(normalizedToDate >= normalizedFromDate) {
                "To date must be on or after from date."
            }
        }
        require(period != TiduanCheckInPlanPeriod.unknown) {
            "Unknown check-in plan period cannot be submitted."
        }
        require(status != TiduanCheckInPlanStatus.unknown) {
            "Unknown check-in plan status cannot be submitted."
        }
        return api.tiduanCheckInPlans(
            teamId = teamId.normalizedTeamId(),
            page = page,
            pageSize = pageSize,
            fromDate = normalizedFromDate,
            period = period,
            status = status,
            toDate = normalizedToDate
        ).withoutUnknownResponseEnumValues()
    }

    /**
     * Any failed check in normalized() throws here, so the API is never called with an unvalidated
     * plan.
     */
    suspend fun createPlan(input: TiduanCreateCheckInPlanInput): TiduanCheckInPlanView {
        return api.createTiduanCheckInPlan(input.normalized())
    }

    suspend fun updatePlan(input: TiduanUpdateCheckInPlanInput): TiduanCheckInPlanView {
        return api.updateTiduanCheckInPlan(input.normalized())
    }

    /**
     * The plan ID is trimmed, and a blank ID throws. The deleteGeneratedTasks flag is forwarded
     * unchanged.
     */
    suspend fun deletePlan(
        planId: String,
        deleteGeneratedTasks: Boolean
    ): TiduanCheckInPlanDeleteResponse {
        return api.deleteTiduanCheckInPlan(
            TiduanCheckInPlanDeleteInput(
                deleteGeneratedTasks = deleteGeneratedTasks,
                planId = planId.normalizedPlanId()
            )
        )
    }

    suspend fun task(taskId: String): TiduanCheckInTaskView {
        return api.tiduanCheckInTask(taskId.normalizedTaskId())
    }

    suspend fun scoreStatistics(taskId: String): TiduanCheckInTaskScoreStatisticsView {
        return api.tiduanCheckInTaskScoreStatistics(taskId.normalizedTaskId())
            .withoutUnknownResponseEnumValues()
    }

    /**
     * Trims each ID, drops blanks and removes duplicates while keeping first-seen order. For
     * example, ["a", " a ", "", " "] becomes ["a"].
     */
    suspend fun resolveFiles(fileIds: List<String>): BatchResolveFilesResponse {
        val normalizedIds = fileIds
            .mapNotNull { fileId -> fileId.trim().takeIf(String::isNotEmpty) }
            .distinct()
        // If nothing is left after cleanup, an empty response is returned without a network call.
        if (normalizedIds.isEmpty()) {
            return BatchResolveFilesResponse(files = emptyList())
        }
        return api.resolveFiles(BatchResolveFilesInput(fileIds = normalizedIds))
    }

    /**
     * The task is checked by the private normalized() for TiduanCreateCheckInTaskInput before it
     * is sent.
     */
    suspend fun createTask(input: TiduanCreateCheckInTaskInput): TiduanCheckInTaskView {
        return api.createTiduanCheckInTask(input.normalized())
    }

    suspend fun updateTask(input: TiduanUpdateCheckInTaskInput): TiduanCheckInTaskView {
        return api.updateTiduanCheckInTask(input.normalized())
    }

    suspend fun deleteTask(taskId: String): TiduanCheckInTaskView {
        return api.deleteTiduanCheckInTask(TiduanCheckInTaskDeleteInput(taskId.normalizedTaskId()))
    }

    suspend fun createExerciseRecord(
        input: TiduanCreateExerciseRecordInput
    ): TiduanExerciseRecordView {
        return api.createTiduanExerciseRecord(input.normalized())
    }

    suspend fun updateExerciseRecord(
        input: TiduanUpdateExerciseRecordInput
    ): TiduanExerciseRecordView {
        return api.updateTiduanExerciseRecord(input.normalized())
    }

    suspend fun deleteExerciseRecord(recordId: String): TiduanDeleteExerciseRecordResponse {
        return api.deleteTiduanExerciseRecord(
            TiduanDeleteExerciseRecordInput(recordId.normalizedRecordId())
        )
    }

    /**
     * The team ID is passed to the API separately from the input and is normalized independently.
     */
    suspend fun removeExerciseRecordTarget(
        teamId: String,
        input: TiduanRemoveExerciseRecordTargetInput
    ): TiduanRemoveExerciseRecordTargetResponse {
        return api.removeTiduanExerciseRecordTarget(teamId.normalizedTeamId(), input.normalized())
    }

    suspend fun createReport(input: TiduanCreateReportInput): TiduanCreateReportResponse {
        return api.createReport(input.normalized())
    }

    /**
     * This uses its own blank check and message rather than the shared normalizedRequired helper.
     */
    suspend fun withdrawReport(reportId: String): TiduanWithdrawReportResponse {
        val normalizedReportId = reportId.trim()
        require(normalizedReportId.isNotEmpty()) { "Report id is required." }
        return api.withdrawReport(TiduanWithdrawReportInput(normalizedReportId))
    }

    /**
     * recordedFrom and recordedTo are forwarded exactly as received. The project filters are
     * trimmed, and blank filters become null.
     */
    suspend fun personalExerciseRecords(
        page: Int = 1,
        pageSize: Int = 20,
        projectId: String? = null,
        projectVariantId: String? = null,
        recordedFrom: String? = null,
        recordedTo: String? = null,
        sort: TiduanExerciseRecordListSort = TiduanExerciseRecordListSort.recorded_desc
    ): TiduanExerciseRecordListResponse {
        require(page >= 1) { "Page must be at least 1." }
        require(pageSize in 1..100) { "Page size must be between 1 and 100." }
        require(sort != TiduanExerciseRecordListSort.unknown) {
            "Unknown exercise record sort cannot be submitted."
        }
        return api.tiduanExerciseRecords(
            page = page,
            pageSize = pageSize,
            projectId = projectId.normalizedOptionalProjectId(),
            projectVariantId = projectVariantId.normalizedOptionalProjectVariantId(),
            recordedFrom = recordedFrom,
            recordedTo = recordedTo,
            sort = sort.takeIf { it != TiduanExerciseRecordListSort.recorded_desc }
        ).withoutUnknownResponseEnumValues()
    }

    /**
     * Allows at most 60 per page rather than 100. Unlike the other date parameters, date is
     * required, so a null or blank date throws.
     */
    suspend fun teamExerciseRecords(
        teamId: String,
        date: String,
        scope: TiduanTeamExerciseRecordScope,
        checkInTaskId: String? = null,
        page: Int = 1,
        pageSize: Int = 30,
        sort: TiduanExerciseRecordListSort = TiduanExerciseRecordListSort.recorded_desc
    ): TiduanExerciseRecordListResponse {
        require(page >= 1) { "Page must be at least 1." }
        require(pageSize in 1..60) { "Page size must be between 1 and 60." }
        require(scope != TiduanTeamExerciseRecordScope.unknown) {
            "Unknown exercise record scope cannot be submitted."
        }
        require(sort != TiduanExerciseRecordListSort.unknown) {
            "Unknown exercise record sort cannot be submitted."
        }
        return api.teamTiduanExerciseRecords(
            teamId = teamId.normalizedTeamId(),
            date = date.normalizedLocalDate("Date"),
            scope = scope,
            checkinTaskId = checkInTaskId.normalizedScopedCheckInTaskId(scope),
            page = page,
            pageSize = pageSize,
            sort = sort.takeIf { it != TiduanExerciseRecordListSort.recorded_desc }
        ).withoutUnknownResponseEnumValues()
    }

    suspend fun dailySummary(
        teamId: String,
        date: String? = null
    ): TiduanCheckInDailySummaryView {
        return api.tiduanCheckInDailySummary(
            teamId = teamId.normalizedTeamId(),
            date = date.normalizedOptionalLocalDate("Date")
        ).withoutUnknownResponseEnumValues()
    }

    /**
     * Builds a manual record with no cover, images or video and with empty JSON metadata. Its
     * single target is the task's own ID and team. It goes through createExerciseRecord, so the
     * match-score pairing and range checks still apply.
     */
    suspend fun submitNoMediaTaskRecord(
        task: TiduanCheckInTaskView,
        matchScoreAgainst: Int? = null,
        matchScoreFor: Int? = null,
        note: String? = null,
        resultValue: Double? = null
    ): TiduanExerciseRecordView {
        // imageFileIds is empty here, so validateImagePayload returns early and the null cover is
        // accepted.
        return createExerciseRecord(
            TiduanCreateExerciseRecordInput(
                coverFileId = null,
                imageFileIds = emptyList(),
                projectId = task.project.id,
                projectVariantId = task.projectVariant.id,
                rawVideoLocalRef = null,
                recognitionMetadata = JsonObject(emptyMap()),
                rawVideoMetadata = JsonObject(emptyMap()),
                resultValue = resultValue,
                source = TiduanExerciseRecordSource.manual,
                targets = listOf(
                    TiduanExerciseRecordTargetInput(
                        checkinTaskId = task.id,
                        teamId = task.team.id
                    )
                ),
                videoFileId = null,
                matchScoreFor = matchScoreFor,
                matchScoreAgainst = matchScoreAgainst,
                note = note
            )
        )
    }

    /**
     * Makes a full currentTasks request and keeps only the count, so each call costs one network
     * round trip.
     */
    suspend fun pendingCount(teamId: String, date: String? = null): Int {
        return currentTasks(teamId = teamId, date = date).pendingForCurrentUserCount
    }

    /**
     * The date, timezone and reminder values are normalized before the validators run because the
     * validators compare the cleaned strings. The end-date check needs the normalized timezone to
     * work out today's local date.
     */
    private fun TiduanCreateCheckInPlanInput.normalized(): TiduanCreateCheckInPlanInput {
        require(status != TiduanCheckInPlanStatus.unknown) {
            "Unknown check-in plan status cannot be submitted."
        }
        val normalizedEndDate = endDate.normalizedLocalDate("End date")
        val normalizedTimezone = timezone.normalizedTimezone()
        val normalizedStartReminderTime = startReminderTime.normalizedOptionalReminderTime(
            "Start reminder time"
        )
        val normalizedEndReminderTime = endReminderTime.normalizedOptionalReminderTime(
            "End reminder time"
        )
        // This must run after normalizedTimezone. An invalid ID has already thrown by then, so the
        // current date is always computed in a known zone.
        validatePlanEndDate(normalizedEndDate, normalizedTimezone)
        validatePlanReminderTimeOrder(
            period = period,
            startReminderTime = normalizedStartReminderTime,
            endReminderTime = normalizedEndReminderTime
        )
        // Arguments are evaluated in order, so weekday and participant errors surface only after
        // the date and time checks pass. Fields not listed, such as status, period and
        // participantMode, are kept as given. An unknown period or participant mode still throws
        // inside the helpers called here.
        return copy(
            activeWeekdays = activeWeekdays.normalizedPlanWeekdays(period),
            endDate = normalizedEndDate,
            endReminderTime = normalizedEndReminderTime,
            name = name.normalizedOptionalTitle(),
            participantUserIds = participantUserIds.normalizedParticipantUserIds(participantMode),
            projectId = projectId.normalizedProjectId(),
            projectVariantId = projectVariantId.normalizedProjectVariantId(),
            startReminderTime = normalizedStartReminderTime,
            teamId = teamId.normalizedTeamId(),
            timezone = normalizedTimezone
        )
    }

    /**
     * The same checks as plan creation apply, except that the plan ID is normalized in place of
     * the project and project variant IDs.
     */
    private fun TiduanUpdateCheckInPlanInput.normalized(): TiduanUpdateCheckInPlanInput {
        require(status != TiduanCheckInPlanStatus.unknown) {
            "Unknown check-in plan status cannot be submitted."
        }
        val normalizedEndDate = endDate.normalizedLocalDate("End date")
        val normalizedTimezone = timezone.normalizedTimezone()
        val normalizedStartReminderTime = startReminderTime.normalizedOptionalReminderTime(
            "Start reminder time"
        )
        val normalizedEndReminderTime = endReminderTime.normalizedOptionalReminderTime(
            "End reminder time"
        )
        validatePlanEndDate(normalizedEndDate, normalizedTimezone)
        validatePlanReminderTimeOrder(
            period = period,
            startReminderTime = normalizedStartReminderTime,
            endReminderTime = normalizedEndReminderTime
        )
        return copy(
            activeWeekdays = activeWeekdays.normalizedPlanWeekdays(period),
            endDate = normalizedEndDate,
            endReminderTime = normalizedEndReminderTime,
            name = name.normalizedOptionalTitle(),
            participantUserIds = participantUserIds.normalizedParticipantUserIds(participantMode),
            planId = planId.normalizedPlanId(),
            startReminderTime = normalizedStartReminderTime,
            teamId = teamId.normalizedTeamId(),
            timezone = normalizedTimezone
        )
    }

    /**
     * Both dates are required. The end date must not precede the start date. Reminder order is
     * enforced only for single-day tasks. The timezone is validated inside copy, so a bad timezone
     * throws after the date checks.
     */
    private fun TiduanCreateCheckInTaskInput.normalized(): TiduanCreateCheckInTaskInput {
        require(participantMode != TiduanCheckInParticipantMode.unknown) {
            "Unknown participant mode cannot be submitted."
        }
        val normalizedStartDate = startDate.normalizedLocalDate("Start date")
        val normalizedEndDate = endDate.normalizedLocalDate("End date")
        val normalizedStartReminderTime = startReminderTime.normalizedOptionalReminderTime(
            "Start reminder time"
        )
        val normalizedEndReminderTime = endReminderTime.normalizedOptionalReminderTime(
            "End reminder time"
        )
        validateDateOrder(normalizedStartDate, normalizedEndDate)
        validateReminderTimeOrder(
            startDate = normalizedStartDate,
            endDate = normalizedEndDate,
            startReminderTime = normalizedStartReminderTime,
            endReminderTime = normalizedEndReminderTime
        )
        return copy(
            endDate = normalizedEndDate,
            endReminderTime = normalizedEndReminderTime,
            participantUserIds = participantUserIds.normalizedParticipantUserIds(participantMode),
            projectId = projectId.normalizedProjectId(),
            projectVariantId = projectVariantId.normalizedProjectVariantId(),
            startDate = normalizedStartDate,
            startReminderTime = normalizedStartReminderTime,
            teamId = teamId.normalizedTeamId(),
            timezone = timezone.normalizedTimezone(),
            title = title.normalizedOptionalTitle()
        )
    }

    /**
     * Mirrors task creation but normalizes the task ID. The team and project IDs are left as
     * given.
     */
    private fun TiduanUpdateCheckInTaskInput.normalized(): TiduanUpdateCheckInTaskInput {
        require(participantMode != TiduanCheckInParticipantMode.unknown) {
            "Unknown participant mode cannot be submitted."
        }
        val normalizedStartDate = startDate.normalizedLocalDate("Start date")
        val normalizedEndDate = endDate.normalizedLocalDate("End date")
        val normalizedStartReminderTime = startReminderTime.normalizedOptionalReminderTime(
            "Start reminder time"
        )
        val normalizedEndReminderTime = endReminderTime.normalizedOptionalReminderTime(
            "End reminder time"
        )
        validateDateOrder(normalizedStartDate, normalizedEndDate)
        validateReminderTimeOrder(
            startDate = normalizedStartDate,
            endDate = normalizedEndDate,
            startReminderTime = normalizedStartReminderTime,
            endReminderTime = normalizedEndReminderTime
        )
        return copy(
            endDate = normalizedEndDate,
            endReminderTime = normalizedEndReminderTime,
            participantUserIds = participantUserIds.normalizedParticipantUserIds(participantMode),
            startDate = normalizedStartDate,
            startReminderTime = normalizedStartReminderTime,
            taskId = taskId.normalizedTaskId(),
            timezone = timezone.normalizedTimezone(),
            title = title.normalizedOptionalTitle()
        )
    }

    /**
     * Image IDs are trimmed, blanks are dropped and duplicates removed, and at most 9 may remain.
     * When images exist, the trimmed cover must be one of them. Targets are limited to 20 and must
     * not repeat.
     */
    private fun TiduanCreateExerciseRecordInput.normalized(): TiduanCreateExerciseRecordInput {
        require(source != TiduanExerciseRecordSource.unknown) {
            "Unknown exercise record source cannot be submitted."
        }
        val normalizedImageFileIds = imageFileIds.normalizedFileIds(
            fieldName = "Image file IDs",
            maxCount = 9
        )
        val normalizedCoverFileId = coverFileId.normalizedOptionalId()
        val normalizedTargets = targets.normalizedTargets()
        validateMatchScores(matchScoreFor = matchScoreFor, matchScoreAgainst = matchScoreAgainst)
        validateImagePayload(
            imageFileIds = normalizedImageFileIds,
            coverFileId = normalizedCoverFileId
        )
        return copy(
            coverFileId = normalizedCoverFileId,
            imageFileIds = normalizedImageFileIds,
            note = note.normalizedOptionalNote(),
            projectId = projectId.normalizedProjectId(),
            projectVariantId = projectVariantId.normalizedProjectVariantId(),
            rawVideoLocalRef = rawVideoLocalRef.normalizedOptionalId(),
            resultValue = resultValue.normalizedOptionalResultValue(),
            targets = normalizedTargets,
            videoFileId = videoFileId.normalizedOptionalId()
        )
    }

    /**
     * Only the match-score pairing is validated. The listed fields are trimmed or normalized, and
     * every other field is forwarded as given.
     */
    private fun TiduanUpdateExerciseRecordInput.normalized(): TiduanUpdateExerciseRecordInput {
        validateMatchScores(matchScoreFor = matchScoreFor, matchScoreAgainst = matchScoreAgainst)
        return copy(
            coverFileId = coverFileId.normalizedOptionalId(),
            note = note.normalizedOptionalNote(),
            recordId = recordId.normalizedRecordId(),
            resultValue = resultValue.normalizedOptionalResultValue(),
            targets = targets.normalizedTargets(),
            videoFileId = videoFileId.normalizedOptionalId()
        )
    }

    /**
     * targetType must equal the literal exactly, with no trimming. A blank detail becomes null.
     * The target ID follows the record-ID rules, so a blank one fails with "Record ID must not be
     * blank."
     */
    private fun TiduanCreateReportInput.normalized(): TiduanCreateReportInput {
        require(reason != TiduanReportReason.unknown) {
            "Unknown report reason cannot be submitted."
        }
        require(targetType == "tiduan_exercise_record") {
            "Unsupported report target type."
        }
        return copy(
            detail = detail?.trim()?.takeIf(String::isNotEmpty),
            targetId = targetId.normalizedRecordId()
        )
    }

    /**
     * Task scope needs a non-blank task ID. Free scope discards any supplied ID. Unknown scope is
     * rejected.
     */
    private fun TiduanRemoveExerciseRecordTargetInput.normalized(): TiduanRemoveExerciseRecordTargetInput {
        require(scope != TiduanTeamExerciseRecordScope.unknown) {
            "Unknown exercise record target scope cannot be submitted."
        }
        val normalizedCheckInTaskId = checkinTaskId?.trim()?.takeIf(String::isNotEmpty)
        require(scope != TiduanTeamExerciseRecordScope.task || normalizedCheckInTaskId != null) {
            "Task scoped target removal requires a check-in task id."
        }
        return copy(
            checkinTaskId = normalizedCheckInTaskId.takeIf {
                scope != TiduanTeamExerciseRecordScope.free
            },
            recordId = recordId.normalizedRecordId()
        )
    }
}

/**
 * The required-ID helpers trim and throw with their field name when the result is empty. For
 * example, " abc " becomes "abc", while "  " throws "Team ID must not be blank."
 */
internal fun String.normalizedTeamId(): String =
    normalizedRequired(this, "Team ID")

internal fun String.normalizedTaskId(): String =
    normalizedRequired(this, "Task ID")

internal fun String.normalizedPlanId(): String =
    normalizedRequired(this, "Plan ID")

internal fun String.normalizedRecordId(): String =
    normalizedRequired(this, "Record ID")

/**
 * The optional ID helpers turn null, empty or whitespace-only values into null instead of
 * throwing.
 */
internal fun String?.normalizedOptionalProjectId(): String? =
    this?.trim()?.takeIf { it.isNotEmpty() }

internal fun String.normalizedProjectVariantId(): String =
    normalizedRequired(this, "Project variant ID")

internal fun String?.normalizedOptionalProjectVariantId(): String? =
    this?.trim()?.takeIf { it.isNotEmpty() }

private fun normalizedRecordTargetTeamId(teamId: String): String =
    normalizedRequired(teamId, "Target team ID")

private fun normalizedCheckInTaskId(checkInTaskId: String): String =
    normalizedRequired(checkInTaskId, "Check-in task ID")

/**
 * Trims the value and returns it, or throws with "<fieldName> must not be blank." when nothing
 * remains.
 */
private fun normalizedRequired(value: String, fieldName: String): String {
    val normalized = value.trim()
    require(normalized.isNotEmpty()) { "$fieldName must not be blank." }
    return normalized
}

/**
 * Null and blank both throw the "must not be blank" message. A malformed date throws the format
 * message from the optional variant.
 */
internal fun String?.normalizedLocalDate(fieldName: String): String =
    normalizedOptionalLocalDate(fieldName)
        ?: throw IllegalArgumentException("$fieldName must not be blank.")

/**
 * There are two stages. The regex fixes the shape, and isValidLocalDate rejects impossible days.
 * For example, "2024-02-30" matches the pattern but fails the calendar check.
 */
internal fun String?.normalizedOptionalLocalDate(fieldName: String): String? {
    val normalized = trimToNull() ?: return null
    require(localDatePattern.matches(normalized) && normalized.isValidLocalDate()) {
        "$fieldName must be a valid yyyy-MM-dd date."
    }
    return normalized
}

/**
 * The regex allows only zero-padded 24-hour times, so string comparison matches clock order. The
 * range 07:00–22:00 is inclusive: "06:59" and "22:01" throw, while "22:00" passes.
 */
internal fun String?.normalizedOptionalReminderTime(fieldName: String): String? {
    val normalized = trimToNull() ?: return null
    require(reminderTimePattern.matches(normalized)) {
        "$fieldName must be in HH:mm format."
    }
    require(normalized >= reminderTimeMin && normalized <= reminderTimeMax) {
        "$fieldName must be between $reminderTimeMin and $reminderTimeMax."
    }
    return normalized
}

/**
 * After trimming, the ID must exactly match an entry in the available-ID set, which makes the
 * match case-sensitive.
 */
internal fun String.normalizedTimezone(): String {
    val normalized = normalizedRequired(this, "Timezone")
    require(normalized.isValidTimezone()) { "Timezone must be a valid IANA timezone." }
    return normalized
}

/**
 * The limit of 80 applies after trimming and counts UTF-16 code units. A blank title becomes null.
 */
internal fun String?.normalizedOptionalTitle(): String? {
    val normalized = trimToNull() ?: return null
    require(normalized.length <= 80) { "Title must be at most 80 characters." }
    return normalized
}

/**
 * Same rules as the title, with a 200-unit limit.
 */
internal fun String?.normalizedOptionalNote(): String? {
    val normalized = trimToNull() ?: return null
    require(normalized.length <= 200) { "Note must be at most 200 characters." }
    return normalized
}

internal fun String?.normalizedOptionalId(): String? =
    trimToNull()

/**
 * Free scope returns null even when an ID is supplied. Task scope returns the trimmed ID, and null
 * or blank input throws the same "Check-in task ID must not be blank." message.
 */
internal fun String?.normalizedScopedCheckInTaskId(
    scope: TiduanTeamExerciseRecordScope,
): String? {
    return when (scope) {
        TiduanTeamExerciseRecordScope.free -> null
        TiduanTeamExerciseRecordScope.task -> this
            ?.let(::normalizedCheckInTaskId)
            ?: throw IllegalArgumentException("Check-in task ID must not be blank.")
        TiduanTeamExerciseRecordScope.unknown ->
            throw IllegalArgumentException("Unknown exercise record scope cannot be submitted.")
    }
}

/**
 * Trims the IDs, drops blanks and removes duplicates before applying the 200-entry limit. The
 * limit is checked before the mode, so even modes that discard the list throw when given more than
 * 200 distinct IDs.
 */
internal fun List<String>.normalizedParticipantUserIds(
    participantMode: TiduanCheckInParticipantMode,
): List<String> {
    val normalized = this
        .mapNotNull { userId ->
            userId.trim().takeIf { it.isNotEmpty() }
        }
        .distinct()

    require(normalized.size <= 200) {
        "Participant user IDs must contain at most 200 entries."
    }

    // For example, mode all with ["u1"] returns an empty list. Include with only blank IDs throws.
    return when (participantMode) {
        TiduanCheckInParticipantMode.all -> emptyList()
        TiduanCheckInParticipantMode.class_students,
        TiduanCheckInParticipantMode.class_female_students,
        TiduanCheckInParticipantMode.class_male_students -> emptyList()
        TiduanCheckInParticipantMode.include,
        TiduanCheckInParticipantMode.exclude -> {
            require(normalized.isNotEmpty()) {
                "Selected participants are required for include and exclude modes."
            }
            normalized
        }
        TiduanCheckInParticipantMode.unknown ->
            throw IllegalArgumentException("Unknown participant mode cannot be submitted.")
    }
}

/**
 * The string comparison is chronological only because both dates were checked against yyyy-MM-dd
 * first.
 */
internal fun validateDateOrder(startDate: String, endDate: String) {
    require(endDate >= startDate) { "End date must be on or after start date." }
}

/**
 * The order is checked only when the task starts and ends on the same day and both times are set.
 * Multi-day tasks may use any times. For example, start = end = 2024-05-01 with 09:00 and 08:00
 * throws.
 */
internal fun validateReminderTimeOrder(
    startDate: String,
    endDate: String,
    startReminderTime: String?,
    endReminderTime: String?,
) {
    if (
        startDate == endDate &&
        startReminderTime != null &&
        endReminderTime != null
    ) {
        require(endReminderTime >= startReminderTime) {
            "End reminder time must be on or after start reminder time when the task starts and ends on the same day."
        }
    }
}

/**
 * Today is computed in the plan's timezone from the device clock at call time. If that local date
 * is 2024-05-01, an end date of 2024-04-30 throws and 2024-05-01 passes.
 */
internal fun validatePlanEndDate(endDate: String, timezone: String) {
    require(endDate >= currentLocalDateString(timezone)) {
        "End date must be today or a future local date."
    }
}

/**
 * Only daily plans compare the two reminder times. Other periods accept any order.
 */
internal fun validatePlanReminderTimeOrder(
    period: TiduanCheckInPlanPeriod,
    startReminderTime: String?,
    endReminderTime: String?,
) {
    when (period) {
        TiduanCheckInPlanPeriod.daily -> {
            if (startReminderTime != null && endReminderTime != null) {
                require(endReminderTime >= startReminderTime) {
                    "End reminder time cannot be earlier than start reminder time."
                }
            }
        }
        TiduanCheckInPlanPeriod.weekly,
        TiduanCheckInPlanPeriod.weekday,
        TiduanCheckInPlanPeriod.weekend -> Unit
        TiduanCheckInPlanPeriod.unknown ->
            throw IllegalArgumentException("Unknown check-in plan period cannot be submitted.")
    }
}

/**
 * Every entry must be in 1..7 and unique, whatever the period. Daily plans get a sorted, non-empty
 * list, so [5, 1, 3] becomes [1, 3, 5]. Other periods must pass an empty list, so weekly with [1]
 * throws.
 */
internal fun List<Int>.normalizedPlanWeekdays(
    period: TiduanCheckInPlanPeriod,
): List<Int> {
    val normalized = mutableListOf<Int>()
    val seen = mutableSetOf<Int>()
    forEach { weekday ->
        require(weekday in 1..7) { "Active weekdays must be between 1 and 7." }
        require(seen.add(weekday)) { "Daily active weekdays must be unique." }
        normalized += weekday
    }

    return when (period) {
        TiduanCheckInPlanPeriod.daily -> {
            val sorted = normalized.sorted()
            require(sorted.isNotEmpty()) { "Daily plans require at least one active weekday." }
            sorted
        }
        TiduanCheckInPlanPeriod.weekly,
        TiduanCheckInPlanPeriod.weekday,
        TiduanCheckInPlanPeriod.weekend -> {
            require(normalized.isEmpty()) {
                "Only daily plans may include active weekdays."
            }
            emptyList()
        }
        TiduanCheckInPlanPeriod.unknown ->
            throw IllegalArgumentException("Unknown check-in plan period cannot be submitted.")
    }
}

/**
 * Blanks and duplicates are removed before the count is checked. With maxCount 9, ten IDs
 * containing two duplicates leave 8 and pass.
 */
internal fun List<String>.normalizedFileIds(
    fieldName: String,
    maxCount: Int,
): List<String> {
    val normalized = this
        .mapNotNull { fileId ->
            fileId.trim().takeIf { it.isNotEmpty() }
        }
        .distinct()

    require(normalized.size <= maxCount) {
        "$fieldName must contain at most $maxCount entries."
    }
    return normalized
}

/**
 * The 20-entry limit counts the raw list before duplicates are checked, so 21 entries throw even
 * if some repeat. A blank task ID becomes null, making that entry a free target, while a blank
 * team ID throws.
 */
internal fun List<TiduanExerciseRecordTargetInput>.normalizedTargets(): List<TiduanExerciseRecordTargetInput> {
    require(size <= 20) { "Targets must contain at most 20 entries." }
    val seen = mutableSetOf<String>()
    return map { target ->
        val normalized = TiduanExerciseRecordTargetInput(
            checkinTaskId = target.checkinTaskId.normalizedOptionalId(),
            teamId = normalizedRecordTargetTeamId(target.teamId),
        )
        // Task targets are unique per task, free targets per team.
        val key = normalized.checkinTaskId
            ?.let { "task:$it" }
            ?: "free:${normalized.teamId}"
        // Example: two targets with the same task ID but different teams clash. A free target and
        // a task target for the same team can coexist.
        require(seen.add(key)) { "Duplicate exercise record target." }
        normalized
    }
}

/**
 * Both scores must be present or both absent, and each must be in 0..200 inclusive. For example,
 * (3, null) throws and (201, 0) throws.
 */
internal fun validateMatchScores(matchScoreFor: Int?, matchScoreAgainst: Int?) {
    require((matchScoreFor == null) == (matchScoreAgainst == null)) {
        "matchScoreFor and matchScoreAgainst must be provided together."
    }
    listOf(matchScoreFor, matchScoreAgainst).forEach { score ->
        if (score != null) {
            require(score in 0..200) { "Match scores must be between 0 and 200." }
        }
    }
}

/**
 * With no images, the cover is not checked at all.
 */
internal fun validateImagePayload(imageFileIds: List<String>, coverFileId: String?) {
    if (imageFileIds.isEmpty()) {
        return
    }
    require(coverFileId != null && imageFileIds.contains(coverFileId)) {
        "Photo record coverFileId must be one of imageFileIds."
    }
}

internal fun Double?.normalizedOptionalResultValue(): Double? =
    this

private fun String?.trimToNull(): String? =
    this?.trim()?.takeIf { it.isNotEmpty() }

/**
 * A fresh non-lenient formatter is built on each call, so no SimpleDateFormat instance is shared
 * between threads. Formatting the parsed date back must reproduce the input exactly.
 */
private fun String.isValidLocalDate(): Boolean {
    val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
    return try {
        val date = format.parse(this) ?: return false
        format.format(date) == this
    } catch (_: ParseException) {
        false
    }
}

private fun String.isValidTimezone(): Boolean =
    this in availableTimeZoneIds

/**
 * Only called after the timezone has passed validation. Otherwise TimeZone.getTimeZone would fall
 * back to GMT.
 */
private fun currentLocalDateString(timezone: String): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .apply { this.timeZone = TimeZone.getTimeZone(timezone) }
        .format(Date())

/**
 * Checks shape only: a four-digit year and two-digit month and day. Calendar validity is left to
 * isValidLocalDate.
 */
private val localDatePattern = Regex("""^\d{4}-\d{2}-\d{2}$""")
/**
 * Hours must be 00–23 and minutes 00–59, both zero-padded.
 */
private val reminderTimePattern = Regex("""^([01]\d|2[0-3]):([0-5]\d)$""")

/**
 * These bounds are inclusive and compared as strings, which is valid because of the zero-padded
 * HH:mm pattern.
 */
private const val reminderTimeMin = "07:00"
private const val reminderTimeMax = "22:00"
/**
 * Built once when the file's top-level properties initialize and stored as a set for fast
 * membership tests.
 */
private val availableTimeZoneIds = TimeZone.getAvailableIDs().toSet()
