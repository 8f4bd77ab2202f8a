/*
 * Drives a team's check-in day screen through a single state flow. bindTeam and setSelectedDate
 * lead to refresh, which loads the current tasks for the selected date and then force-reloads the
 * visible tab. Choosing the free tab or a task shows that tab from its cache, and loads it only if
 * it has never loaded. Every tab load is cached under a team, date and task key, and starts
 * resolving record cover files. Opening a record detail resolves the selected image and its
 * neighbours before the rest. Moderation actions run one at a time and then refresh everything.
 * Dates are yyyy-MM-dd strings read in the Asia/Shanghai zone.
 */
package com.elberia.tiduan.feature.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.notification.TiduanCheckInReminderScheduler
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository
import com.elberia.tiduan.core.tiduan.TiduanCreateReportInput
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import com.elberia.tiduan.core.tiduan.TiduanRemoveExerciseRecordTargetInput
import com.elberia.tiduan.core.tiduan.TiduanReportReason
import com.elberia.tiduan.core.tiduan.TiduanTeamExerciseRecordScope
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * One team's day: the current tasks for the selected date, the free check-in tab and one tab per
 * task, each cached by its context key, and the record detail with its moderation actions.
 */
class TeamCheckInDetailViewModel @Inject constructor(
    internal val checkInRepository: TiduanCheckInRepository,
    private val reminderScheduler: TiduanCheckInReminderScheduler,
) : ViewModel() {
    /**
     * Async results write here only after checking that the team, date or tab key they were loaded
     * for is still current, so late answers cannot overwrite newer state.
     */
    internal val mutableUiState = MutableStateFlow(TeamCheckInDetailUiState())
    val uiState: StateFlow<TeamCheckInDetailUiState> = mutableUiState.asStateFlow()

    /**
     * Kept only so refresh can pass the whole team to the reminder scheduler.
     */
    private var team: TeamView? = null
    /**
     * Each job holds the latest load, so a new refresh or tab load cancels the one before it.
     * Cover and moderation coroutines are not tracked.
     */
    private var tasksJob: Job? = null
    private var tabJob: Job? = null

    fun bindTeam(team: TeamView, currentUserId: String) {
        val previousTeamId = this.team?.id
        this.team = team
        // Binding the same team again (coming back to the day view) keeps the tabs and reloads them.
        if (previousTeamId == team.id && mutableUiState.value.currentUserId == currentUserId) {
            refresh()
            return
        }
        // A different team or user resets everything: caches, record detail, and the selected date
        // back to today.
        mutableUiState.value = TeamCheckInDetailUiState(currentUserId = currentUserId, teamId = team.id)
        refresh()
    }

    fun refresh() {
        // Does nothing until a team is bound.
        val teamId = mutableUiState.value.teamId ?: return
        val date = mutableUiState.value.selectedDate
        tasksJob?.cancel()
        // The error is cleared before loading, so retryVisibleContent then takes the tab-only path
        // until a new error appears.
        mutableUiState.update { it.copy(isLoading = true, errorMessage = null) }
        tasksJob = viewModelScope.launch {
            try {
                val tasks = checkInRepository.currentTasks(teamId = teamId, date = date).tasks
                // Answers for a team or date that is no longer selected are dropped. return@launch
                // also ends the coroutine, so the tab reload below is skipped for them.
                mutableUiState.update { state ->
                    if (state.teamId != teamId || state.selectedDate != date) return@launch
                    // A selected task that is no longer current falls back to the free tab.
                    val selectedTaskId = state.selectedTaskId?.takeIf { id -> tasks.any { it.id == id } }
                    state.copy(currentTasks = tasks, selectedTaskId = selectedTaskId, hasLoaded = true, isLoading = false)
                }
                val currentTeam = team
                val userId = mutableUiState.value.currentUserId
                // Reminders are scheduled only while viewing today's Shanghai date with a team and
                // user. runCatching keeps a scheduling failure from turning into a load error.
                if (currentTeam != null && userId.isNotBlank() && date == currentTeamCheckInDetailShanghaiDateString()) {
                    runCatching { reminderScheduler.scheduleTeamReminders(userId, currentTeam, tasks, date) }
                }
            } catch (error: CancellationException) {
                // Rethrown so a load cancelled by a newer refresh is not shown as an error.
                throw error
            } catch (error: Throwable) {
                mutableUiState.update { state ->
                    if (state.teamId != teamId) return@launch
                    // The previous currentTasks stay in place; only the message and flags change.
                    state.copy(hasLoaded = true, isLoading = false, errorMessage = userFacingMessage(error))
                }
            }
            // Runs after success or a reported error, forcing the visible tab to reload for the
            // same team and date.
            loadVisibleTab(force = true)
        }
    }

    fun setSelectedDate(value: String) {
        val date = value.trim()
        // For example, the same date typed with spaces is trimmed, matches the current one and
        // triggers no reload. A date three days ahead fails validation and is ignored.
        if (!isValidTeamCheckInDetailDateString(date) || date == mutableUiState.value.selectedDate) return
        mutableUiState.update { it.copy(selectedDate = date) }
        refresh()
    }

    fun selectFreeTab() {
        mutableUiState.update { it.copy(selectedTaskId = null) }
        loadVisibleTab(force = false)
    }

    fun selectTask(taskId: String) {
        // The id is not checked against currentTasks here. A later refresh drops it if it is not
        // current.
        mutableUiState.update { it.copy(selectedTaskId = taskId) }
        loadVisibleTab(force = false)
    }

    fun retryVisibleContent() {
        // A screen-level error means the task list itself failed, so everything reloads. Otherwise
        // only the visible tab is forced.
        if (mutableUiState.value.errorMessage != null) refresh() else loadVisibleTab(force = true)
    }

    /**
     * Shows the tab for the selected date and task from its cache, and loads it when it has not
     * loaded yet or force is set.
     */
    private fun loadVisibleTab(force: Boolean) {
        val state = mutableUiState.value
        val teamId = state.teamId ?: return
        val date = state.selectedDate
        val taskId = state.selectedTaskId
        // Cancelling means only the most recent tab choice finishes and writes the cache.
        tabJob?.cancel()
        if (taskId == null) {
            val cached = state.freeTabForDate(date)
            // The cached tab is shown at once. It is marked loading when forced or never loaded. A
            // loaded tab with force false returns on the next line without a request.
            mutableUiState.update { it.copy(freeTab = cached.copy(isLoading = force || !cached.hasLoaded)) }
            if (!force && cached.hasLoaded) return
            val contextKey = teamCheckInDetailFreeContextKey(teamId, date)
            tabJob = viewModelScope.launch {
                val next = try {
                    val data = freeTabData(teamId, date)
                    TeamCheckInFreeTabUiState(contextKey, data.dailySummary, null, true, false, data.records)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    // A failed load keeps the records already cached and adds the message, so a
                    // failed reload does not blank a loaded list.
                    cached.copy(contextKey = contextKey, errorMessage = userFacingMessage(error), hasLoaded = true, isLoading = false)
                }
                // Cover resolution starts before the tab is published, so the records appear with
                // their covers already marked as resolving.
                resolveCovers(next.records)
                // The result always enters the cache, but replaces the visible tab only if it
                // still has this key. An open detail picks up the reloaded copy of its record.
                mutableUiState.update {
                    it.copy(
                        freeTab = if (it.freeTab.contextKey == contextKey) next else it.freeTab,
                        freeTabCache = it.freeTabCache + (contextKey to next),
                        recordDetail = it.recordDetail.withRecordFrom(next.records),
                    )
                }
            }
        } else {
            val cached = state.taskTabForDate(date, taskId)
            // Same flow as the free tab. A task tab never seen before starts with isLoading true
            // from taskTabForDate.
            mutableUiState.update { it.copy(taskTab = cached.copy(isLoading = force || !cached.hasLoaded)) }
            if (!force && cached.hasLoaded) return
            val contextKey = teamCheckInDetailTaskContextKey(teamId, date, taskId)
            tabJob = viewModelScope.launch {
                val next = try {
                    val data = taskTabData(teamId, date, taskId)
                    // Copying the cached tab keeps any other fields it had while the loaded values
                    // replace the rest.
                    cached.copy(
                        contextKey = contextKey,
                        errorMessage = null,
                        hasLoaded = true,
                        isLoading = false,
                        records = data.records,
                        task = data.task,
                        taskId = taskId,
                    )
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    cached.copy(contextKey = contextKey, errorMessage = userFacingMessage(error), hasLoaded = true, isLoading = false)
                }
                resolveCovers(next.records)
                mutableUiState.update {
                    it.copy(
                        taskTab = if (it.taskTab.contextKey == contextKey) next else it.taskTab,
                        taskTabCache = it.taskTabCache + (contextKey to next),
                        recordDetail = it.recordDetail.withRecordFrom(next.records),
                    )
                }
            }
        }
    }

    /**
     * Resolves the cover files of listed records that are neither resolved nor being resolved.
     */
    private fun resolveCovers(records: List<TiduanExerciseRecordView>) {
        val covers = mutableUiState.value.resolvedCovers
        // Blank ids, ids already resolved and ids still in flight are skipped. For example, covers
        // " a", "a" and "b" with "b" in flight request only ["a"].
        val fileIds = records
            .mapNotNull { record -> record.coverFileId?.trim()?.takeIf(String::isNotEmpty) }
            .filterNot { fileId -> fileId in covers.filesById || fileId in covers.resolvingFileIds }
            .distinct()
        if (fileIds.isEmpty()) return
        // Marked in flight before the coroutine starts, so an overlapping call for the same
        // records asks for nothing.
        mutableUiState.update {
            it.copy(resolvedCovers = it.resolvedCovers.copy(resolvingFileIds = it.resolvedCovers.resolvingFileIds + fileIds))
        }
        viewModelScope.launch {
            // A failed request counts as no files. Either way the ids leave resolvingFileIds, so
            // ids without a returned file can be requested again by a later load.
            val files = runCatching { checkInRepository.resolveFiles(fileIds).files }.getOrDefault(emptyList())
            mutableUiState.update { state ->
                state.copy(
                    resolvedCovers = TeamResolvedCoverState(
                        filesById = state.resolvedCovers.filesById + files.associateBy { it.fileId },
                        resolvingFileIds = state.resolvedCovers.resolvingFileIds - fileIds.toSet(),
                    ),
                )
            }
        }
    }

    fun openRecordDetail(record: TiduanExerciseRecordView) {
        // Opening without an index starts at the first image.
        openRecordDetail(record, selectedImageIndex = 0)
    }

    fun openRecordDetail(record: TiduanExerciseRecordView, selectedImageIndex: Int) {
        val priority = teamCheckInRecordDetailPriorityFileIds(record, selectedImageIndex)
        val remaining = teamCheckInRecordDetailRemainingFileIds(record, selectedImageIndex)
        // The existing detail is reused only for the same record, so files it already resolved are
        // neither dropped nor requested again. Another record's detail is replaced.
        val current = mutableUiState.value.recordDetail?.takeIf { it.record.id == record.id }
        val requested = (priority + remaining).filterNot { id -> current?.resolvedFilesById?.containsKey(id) == true }
        mutableUiState.update {
            it.copy(
                recordDetail = (current ?: TeamCheckInRecordDetailUiState(record = record)).copy(
                    record = record,
                    isResolvingFiles = requested.isNotEmpty(),
                    mediaErrorMessage = null,
                    resolvingFileIds = requested.toSet(),
                ),
            )
        }
        // With every file already resolved, no coroutine is started.
        if (requested.isEmpty()) return
        viewModelScope.launch {
            // Both lists are narrowed to the requested ids and keep their order, so the priority
            // files come first.
            resolveDetailFiles(
                priority = priority.filter { it in requested },
                remaining = remaining.filter { it in requested },
                record = record,
                requestedFileIds = requested,
            )
        }
    }

    fun closeRecordDetail() {
        // Only the state is cleared. Resolution coroutines already started are not cancelled here.
        mutableUiState.update { it.copy(recordDetail = null) }
    }

    fun clearModerationMessages() {
        mutableUiState.update { state ->
            state.copy(recordDetail = state.recordDetail?.copy(moderationErrorMessage = null, moderationSuccessMessage = null))
        }
    }

    fun reportRecord(record: TiduanExerciseRecordView, reason: TiduanReportReason) {
        moderate(record, successMessage = "已举报，感谢反馈。") {
            checkInRepository.createReport(TiduanCreateReportInput(reason = reason, targetId = record.id))
        }
    }

    fun withdrawRecordReport(record: TiduanExerciseRecordView) {
        // Without a report by the current user there is nothing to withdraw, and the call is
        // ignored.
        val reportId = record.currentUserReport?.id ?: return
        moderate(record, successMessage = "已撤回举报。") {
            checkInRepository.withdrawReport(reportId)
        }
    }

    fun deleteRecord(record: TiduanExerciseRecordView) {
        // Success closes the detail instead of showing a message, since the record is gone.
        moderate(record, successMessage = null, closesDetail = true) {
            checkInRepository.deleteExerciseRecord(record.id)
        }
    }

    /**
     * An admin takes the record out of this team's free check-ins or task; the record itself stays.
     */
    fun removeRecordTarget(
        record: TiduanExerciseRecordView,
        scope: TiduanTeamExerciseRecordScope,
        checkinTaskId: String?,
    ) {
        // Ignored until a team is bound.
        val teamId = mutableUiState.value.teamId ?: return
        moderate(record, successMessage = null, closesDetail = true) {
            checkInRepository.removeExerciseRecordTarget(
                teamId,
                TiduanRemoveExerciseRecordTargetInput(checkinTaskId = checkinTaskId, recordId = record.id, scope = scope),
            )
        }
    }

    /**
     * The owner takes the record out of this team; it stays in the owner's own records.
     */
    fun removeOwnRecordFromTeam(
        record: TiduanExerciseRecordView,
        scope: TiduanTeamExerciseRecordScope,
        checkinTaskId: String?,
    ) {
        val teamId = mutableUiState.value.teamId ?: return
        // Unlike moderate, the detail closes before the request is made rather than after it
        // succeeds.
        mutableUiState.update { it.copy(recordDetail = null) }
        viewModelScope.launch { removeOwnRecordTarget(record, teamId, scope, checkinTaskId) }
    }

    private fun moderate(
        record: TiduanExerciseRecordView,
        successMessage: String?,
        closesDetail: Boolean = false,
        block: suspend () -> Unit,
    ) {
        // Only one action is accepted while an open detail is submitting. With no detail open,
        // nothing blocks a second call.
        if (mutableUiState.value.recordDetail?.isSubmittingModerationAction == true) return
        // A detail open for a different record becomes null here.
        mutableUiState.update { state ->
            state.copy(
                recordDetail = state.recordDetail?.takeIf { it.record.id == record.id }?.copy(
                    isSubmittingModerationAction = true,
                    moderationErrorMessage = null,
                    moderationSuccessMessage = null,
                ),
            )
        }
        viewModelScope.launch {
            try {
                block()
                mutableUiState.update { state ->
                    state.copy(
                        recordDetail = if (closesDetail) {
                            null
                        } else {
                            state.recordDetail?.copy(isSubmittingModerationAction = false, moderationSuccessMessage = successMessage)
                        },
                    )
                }
                // Reloads the tasks and the visible tab. withRecordFrom then gives a still-open
                // detail the updated record, such as its new currentUserReport.
                refresh()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // A failure shows on the screen when no detail is open, and inside the detail
                // otherwise.
                mutableUiState.update { state ->
                    state.copy(
                        errorMessage = if (state.recordDetail == null) userFacingMessage(error) else state.errorMessage,
                        recordDetail = state.recordDetail?.copy(
                            isSubmittingModerationAction = false,
                            moderationErrorMessage = userFacingMessage(error),
                        ),
                    )
                }
            }
        }
    }

    /**
     * A null or blank exception message falls back to a fixed generic text.
     */
    internal fun userFacingMessage(throwable: Throwable): String =
        throwable.message?.takeIf { it.isNotBlank() } ?: "请稍后重试。"
}

// An open record detail takes the reloaded copy of its record, so a report just made can be withdrawn.
private fun TeamCheckInRecordDetailUiState?.withRecordFrom(records: List<TiduanExerciseRecordView>): TeamCheckInRecordDetailUiState? =
    this?.let { detail -> records.firstOrNull { it.id == detail.record.id }?.let { detail.copy(record = it) } ?: detail }

/**
 * The pattern demands exactly four, two and two digits. SimpleDateFormat alone would also accept
 * single-digit parts and ignore trailing text.
 */
private val localDatePattern = Regex("""\d{4}-\d{2}-\d{2}""")

private val shanghaiTimeZone: TimeZone = TimeZone.getTimeZone("Asia/Shanghai")

/**
 * Team "t1" and date D give "t1|D|free". Task keys add "task" and the task id, so free and task
 * keys never coincide for the same team and date.
 */
internal fun teamCheckInDetailFreeContextKey(
    teamId: String,
    date: String,
): String = "$teamId|$date|free"

internal fun teamCheckInDetailTaskContextKey(
    teamId: String,
    date: String,
    taskId: String,
): String = "$teamId|$date|task|$taskId"

/**
 * The visible tab wins if its key matches, then the cache, then an empty tab carrying the key.
 * Without a team it returns a blank state.
 */
internal fun TeamCheckInDetailUiState.freeTabForDate(date: String): TeamCheckInFreeTabUiState {
    val currentTeamId = teamId ?: return TeamCheckInFreeTabUiState()
    val contextKey = teamCheckInDetailFreeContextKey(currentTeamId, date)
    return when {
        freeTab.contextKey == contextKey -> freeTab
        else -> freeTabCache[contextKey] ?: TeamCheckInFreeTabUiState(contextKey = contextKey)
    }
}

internal fun TeamCheckInDetailUiState.taskTabForDate(
    date: String,
    taskId: String,
): TeamCheckInTaskTabUiState {
    val currentTeamId = teamId ?: return TeamCheckInTaskTabUiState(taskId = taskId)
    val contextKey = teamCheckInDetailTaskContextKey(currentTeamId, date, taskId)
    return when {
        taskTab.contextKey == contextKey -> taskTab
        else -> taskTabCache[contextKey]
            ?: TeamCheckInTaskTabUiState(
                contextKey = contextKey,
                isLoading = true,
                taskId = taskId,
            )
    }
}

/**
 * With images [a, b, c, d] and index 2, this gives cover, c, b, d, avatar, video. A record without
 * images puts all its files here.
 */
internal fun teamCheckInRecordDetailPriorityFileIds(
    record: TiduanExerciseRecordView,
    selectedImageIndex: Int,
): List<String> = when {
    record.imageFileIds.isEmpty() -> teamCheckInRecordDetailFileIds(record)
    else -> teamCheckInRecordUniqueFileIds(
        listOfNotNull(record.coverFileId) +
            teamCheckInRecordPriorityImageFileIds(record.imageFileIds, selectedImageIndex) +
            listOfNotNull(record.user.avatarFileId, record.videoFileId),
    )
}

internal fun teamCheckInRecordDetailRemainingFileIds(
    record: TiduanExerciseRecordView,
    selectedImageIndex: Int,
): List<String> = when {
    // Without images there is nothing left to defer, because the priority list already holds every
    // file.
    record.imageFileIds.isEmpty() -> emptyList()
    else -> teamCheckInRecordRemainingImageFileIds(record.imageFileIds, selectedImageIndex)
}

/**
 * Order is cover, all images, avatar, video, with duplicates and blanks removed.
 */
private fun teamCheckInRecordDetailFileIds(record: TiduanExerciseRecordView): List<String> =
    teamCheckInRecordUniqueFileIds(
        buildList {
            record.coverFileId?.let(::add)
            addAll(record.imageFileIds)
            record.user.avatarFileId?.let(::add)
            record.videoFileId?.let(::add)
        },
    )

private fun teamCheckInRecordPriorityImageFileIds(
    imageFileIds: List<String>,
    selectedIndex: Int,
): List<String> {
    if (imageFileIds.isEmpty()) {
        return emptyList()
    }
    // Out-of-range indexes are clamped. For example, index 9 over four images becomes 3, giving d,
    // c because index 4 is filtered out. Index -1 becomes 0, giving a, b.
    val safeIndex = selectedIndex.coerceIn(0, imageFileIds.lastIndex)
    // The selected image first, then its previous and next neighbours.
    return teamCheckInRecordUniqueFileIds(
        listOf(safeIndex, safeIndex - 1, safeIndex + 1)
            .filter { index -> index in imageFileIds.indices }
            .map { index -> imageFileIds[index] },
    )
}

private fun teamCheckInRecordRemainingImageFileIds(
    imageFileIds: List<String>,
    selectedIndex: Int,
): List<String> {
    // In the [a, b, c, d] example with index 2, only a remains.
    val priority = teamCheckInRecordPriorityImageFileIds(imageFileIds, selectedIndex).toSet()
    return teamCheckInRecordUniqueFileIds(imageFileIds)
        .filterNot { fileId -> fileId in priority }
}

private fun teamCheckInRecordUniqueFileIds(fileIds: List<String>): List<String> =
    fileIds.mapNotNull { fileId -> fileId.trim().takeIf(String::isNotEmpty) }.toCollection(LinkedHashSet()).toList()

fun currentTeamCheckInDetailShanghaiDateString(): String = teamCheckInDetailShanghaiDateString(0)

/**
 * A dayOffset of -1 gives yesterday's Shanghai date, and 1 gives tomorrow's.
 */
fun teamCheckInDetailShanghaiDateString(dayOffset: Int): String {
    val calendar = shanghaiCalendar()
    calendar.add(Calendar.DAY_OF_YEAR, dayOffset)
    return localDateFormatter().format(calendar.time)
}

internal fun teamCheckInDetailDateParts(value: String): TeamCheckInDetailDateParts? {
    val parsed = parseTeamCheckInDetailDate(value) ?: return null
    val calendar = shanghaiCalendar().apply {
        time = parsed
    }
    return TeamCheckInDetailDateParts(
        year = calendar.get(Calendar.YEAR),
        month = calendar.get(Calendar.MONTH) + 1,
        day = calendar.get(Calendar.DAY_OF_MONTH),
    )
}

/**
 * The year is read in Shanghai time, like the dates.
 */
fun currentTeamCheckInDetailShanghaiYear(): Int = shanghaiCalendar().get(Calendar.YEAR)

fun parseTeamCheckInDetailDate(value: String): Date? {
    val trimmed = value.trim()
    if (!localDatePattern.matches(trimmed)) {
        return null
    }
    return try {
        // A non-lenient formatter rejects impossible dates, such as day 30 of February, instead of
        // rolling them over.
        localDateFormatter().parse(trimmed)
    } catch (_: ParseException) {
        null
    }
}

// Accepts dates up to two days after the current Shanghai time.
fun isValidTeamCheckInDetailDateString(value: String): Boolean {
    val selected = parseTeamCheckInDetailDate(value) ?: return false
    // The limit is now plus two days, including the current time of day. A parsed date falls at
    // Shanghai midnight, so the date two days ahead is accepted and the date three days ahead is
    // rejected. There is no lower limit.
    val maxDate = shanghaiCalendar().apply {
        add(Calendar.DAY_OF_YEAR, 2)
    }.time
    return !selected.after(maxDate)
}

/**
 * A new formatter is created per call because SimpleDateFormat is not safe to share across
 * threads.
 */
private fun localDateFormatter(): SimpleDateFormat =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        isLenient = false
        timeZone = shanghaiTimeZone
    }

/**
 * Calendars are always built in Shanghai time, so "today" does not depend on the device zone.
 */
private fun shanghaiCalendar(): Calendar = Calendar.getInstance(shanghaiTimeZone, Locale.US)
