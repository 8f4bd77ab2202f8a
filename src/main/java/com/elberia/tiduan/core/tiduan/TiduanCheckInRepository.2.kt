package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.file.BatchResolveFilesInput
import com.elberia.tiduan.core.file.BatchResolveFilesResponse
import com.elberia.tiduan.core.network.TiduanApiService
import kotlinx.serialization.json.JsonObject
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Holds no state besides the API service, so a single shared instance serves all callers.
 */
@Singleton
class TiduanCheckInRepository @Inject constructor(
    private val api: TiduanApiService
) {
    suspend fun currentTasks(
        teamId: String,
        date: String? = null
    ): TiduanCurrentCheckInTaskListResponse {
        // The team id is normalized before the date, so an invalid team id fails first.
        val normalizedTeamId = teamId.normalizedTeamId()
        return api.currentTiduanCheckInTasks(
            teamId = normalizedTeamId,
            date = date.normalizedOptionalLocalDate("Date")
        ).withoutUnknownResponseEnumValues()
    }

    suspend fun listTasks(
        teamId: String,
        activeDate: String? = null,
        source: TiduanCheckInTaskSource? = null,
        status: TiduanCheckInTaskStatus? = null,
        page: Int = 1,
        pageSize: Int = 20
    ): TiduanCheckInTaskListResponse {
        // Pages are 1-based. These require checks throw IllegalArgumentException before any
        // request is made.
        require(page >= 1) { "Page must be at least 1." }
        require(pageSize in 1..100) { "Page size must be between 1 and 100." }
        // A null source or status means no filter. The unknown placeholder values are rejected
        // because they must never be sent.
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
     * fromDate and toDate are normalized before the order check, so the comparison uses the values
     * that are actually sent.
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
        if (normalizedFromDate != null && normalizedToDate != null) {
            // Both dates are compared as normalized strings, and only when both are present. A
            // single open-ended bound is accepted.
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

    suspend fun createPlan(input: TiduanCreateCheckInPlanInput): TiduanCheckInPlanView {
        return api.createTiduanCheckInPlan(input.normalized())
    }

    suspend fun updatePlan(input: TiduanUpdateCheckInPlanInput): TiduanCheckInPlanView {
        return api.updateTiduanCheckInPlan(input.normalized())
    }

    suspend fun deletePlan(
        planId: String,
        deleteGeneratedTasks: Boolean
    ): TiduanCheckInPlanDeleteResponse {
        // deleteGeneratedTasks is forwarded unchanged, and only the plan id is normalized.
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

    suspend fun resolveFiles(fileIds: List<String>): BatchResolveFilesResponse {
        // Trims each id, drops blank ones and removes duplicates, keeping first-seen order. For
        // example [" a", "a", " ", "b"] becomes ["a", "b"].
        val normalizedIds = fileIds
            .mapNotNull { fileId -> fileId.trim().takeIf(String::isNotEmpty) }
            .distinct()
        // With no usable ids, the API is never called and an empty item list is returned instead.
        if (normalizedIds.isEmpty()) {
            return BatchResolveFilesResponse(items = emptyList())
        }
        return api.resolveFiles(BatchResolveFilesInput(fileIds = normalizedIds))
    }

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

    suspend fun removeExerciseRecordTarget(
        teamId: String,
        input: TiduanRemoveExerciseRecordTargetInput
    ): TiduanRemoveExerciseRecordTargetResponse {
        // The team id travels as its own argument, separate from the normalized target input.
        return api.removeTiduanExerciseRecordTarget(teamId.normalizedTeamId(), input.normalized())
    }

    suspend fun createReport(input: TiduanCreateReportInput): TiduanCreateReportResponse {
        return api.createReport(input.normalized())
    }

    suspend fun withdrawReport(reportId: String): TiduanWithdrawReportResponse {
        // A report id has no dedicated normalizer, so it is only trimmed and must not be blank.
        val normalizedReportId = reportId.trim()
        require(normalizedReportId.isNotEmpty()) { "Report id is required." }
        return api.withdrawReport(TiduanWithdrawReportInput(normalizedReportId))
    }

    /**
     * This call takes no team id. Project filters are normalized only when present, and
     * recordedFrom and recordedTo are passed through as given.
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
     * Date and scope are mandatory here. The task id is normalized against the scope so that it
     * matches the chosen scope.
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
        // Team record pages cap at 60 with a default of 30, unlike the 1..100 range used by the
        // other list calls.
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

    suspend fun submitNoMediaTaskRecord(
        task: TiduanCheckInTaskView,
        matchScoreAgainst: Int? = null,
        matchScoreFor: Int? = null,
        note: String? = null,
        resultValue: Double? = null
    ): TiduanExerciseRecordView {
        // Goes through createExerciseRecord, so the same normalization and validation apply. The
        // record is manual with no media, empty JSON payloads and exactly one target linking it to
        // this task and its team.
        return createExerciseRecord(
            TiduanCreateExerciseRecordInput(
                coverFileId = null,
                imageFileIds = emptyList(),
                projectId = task.project.id,
                projectVariantId = task.projectVariant.id,
                rawVideoLocalRef = null,
                rawTiduanResult = JsonObject(emptyMap()),
                record = JsonObject(emptyMap()),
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

    suspend fun pendingCount(teamId: String, date: String? = null): Int {
        // Fetches the current task list and reads only its pending count for the current user.
        // Each call costs one full request.
        return currentTasks(teamId = teamId, date = date).pendingForCurrentUserCount
    }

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
        // Both arguments are normalized first, so the end-date check sees the same values that are
        // sent.
        validatePlanEndDate(normalizedEndDate, normalizedTimezone)
        // Reminder order is checked against the period and the normalized times. A null time stays
        // null and is passed on as such.
        validatePlanReminderTimeOrder(
            period = period,
            startReminderTime = normalizedStartReminderTime,
            endReminderTime = normalizedEndReminderTime
        )
        // Weekdays are normalized with the plan period, and participant ids with the participant
        // mode, so both depend on fields left unchanged by copy.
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
        // The date order is checked before the reminder times, which are then validated together
        // with both dates.
        validateDateOrder(normalizedStartDate, normalizedEndDate)
        validateReminderTimeOrder(
            startDate = normalizedStartDate,
            endDate = normalizedEndDate,
            startReminderTime = normalizedStartReminderTime,
            endReminderTime = normalizedEndReminderTime
        )
        // participantUserIds is normalized against participantMode, which was checked above to be
        // a known value.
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
     * Unknown sources are rejected before any ids are normalized.
     */
    private fun TiduanCreateExerciseRecordInput.normalized(): TiduanCreateExerciseRecordInput {
        require(source != TiduanExerciseRecordSource.unknown) {
            "Unknown exercise record source cannot be submitted."
        }
        // At most 9 image ids are allowed after normalization.
        val normalizedImageFileIds = imageFileIds.normalizedFileIds(
            label = "Image file IDs",
            maxCount = 9
        )
        val normalizedCoverFileId = coverFileId.normalizedOptionalId()
        val normalizedTargets = targets.normalizedTargets()
        validateMatchScores(matchScoreFor = matchScoreFor, matchScoreAgainst = matchScoreAgainst)
        // The image payload is validated against the normalized cover id, so a blank cover id
        // counts as absent.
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

    private fun TiduanUpdateExerciseRecordInput.normalized(): TiduanUpdateExerciseRecordInput {
        // Unlike create, no source or image checks run here. Only the match scores are validated
        // before the ids and optional fields are normalized.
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
     * Unknown reasons are rejected before the target type is checked.
     */
    private fun TiduanCreateReportInput.normalized(): TiduanCreateReportInput {
        require(reason != TiduanReportReason.unknown) {
            "Unknown report reason cannot be submitted."
        }
        // Only exercise records can be reported, which is why targetId is normalized as a record
        // id below.
        require(targetType == "tiduan_exercise_record") {
            "Unsupported report target type."
        }
        return copy(
            detail = detail?.trim()?.takeIf(String::isNotEmpty),
            targetId = targetId.normalizedRecordId()
        )
    }

    private fun TiduanRemoveExerciseRecordTargetInput.normalized(): TiduanRemoveExerciseRecordTargetInput {
        require(scope != TiduanTeamExerciseRecordScope.unknown) {
            "Unknown exercise record target scope cannot be submitted."
        }
        val normalizedCheckInTaskId = checkinTaskId?.trim()?.takeIf(String::isNotEmpty)
        // Task scope needs a non-blank task id after trimming. A blank or whitespace-only id fails
        // here instead of being sent as null.
        require(scope != TiduanTeamExerciseRecordScope.task || normalizedCheckInTaskId != null) {
            "Task scoped target removal requires a check-in task id."
        }
        return copy(
            checkinTaskId = normalizedCheckInTaskId.takeIf {
                // Free scope always drops the task id, even when the caller supplied one. Task
                // scope keeps it and, by the check above, it is non-null. Other known scopes pass
                // it through trimmed or null.
                scope != TiduanTeamExerciseRecordScope.free
            },
            recordId = recordId.normalizedRecordId()
        )
    }
}
