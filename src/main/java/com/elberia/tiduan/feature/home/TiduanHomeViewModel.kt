/*
 * Drives the home screen: one MutableStateFlow of TiduanHomeUiState holds the screen state, and
 * most public methods either edit it directly or launch a coroutine in viewModelScope that calls a
 * repository and writes the outcome back with update. Creating the view model reads the stored
 * jump-rope sensitivity and starts refreshHome, which runs the home load and the activity load
 * side by side, each guarded by its own generation counter so stale results are dropped. Personal
 * stats, personal records and the project editor load on demand, and loaded records feed file ids
 * into a resolve step that tracks in-flight ids in resolvingFileIds and results in
 * resolvedFilesById. Project list changes go through mutateProjectList or an optimistic reorder,
 * and on success both end in replaceProjectList. Failures other than cancellation become messages
 * through userFacingMessage, while cancellation is rethrown.
 */
package com.elberia.tiduan.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.auth.AuthSessionRepository
import com.elberia.tiduan.core.auth.AuthSessionState
import com.elberia.tiduan.core.file.BatchResolvedFileView
import com.elberia.tiduan.core.file.TiduanFileRepository
import com.elberia.tiduan.core.notification.NoopTiduanCheckInReminderScheduler
import com.elberia.tiduan.core.notification.TiduanCheckInReminderScheduler
import com.elberia.tiduan.core.notification.TiduanCheckInReminderTeamTasks
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeRecognitionSensitivity
import com.elberia.tiduan.core.team.TeamRepository
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.displayMembers
import com.elberia.tiduan.core.team.teamDisplayName
import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectRepository
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordListSort
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import com.elberia.tiduan.core.tiduan.TiduanProjectDraft
import com.elberia.tiduan.core.tiduan.TiduanProjectVariantDraft
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionRepository
import com.elberia.tiduan.core.tiduan.TiduanUserExerciseProjectCreateInput
import com.elberia.tiduan.core.tiduan.TiduanUserExerciseProjectListView
import com.elberia.tiduan.core.tiduan.TiduanUserExerciseProjectVariantInput
import com.elberia.tiduan.core.tiduan.tiduanPersonalHasActiveVip
import com.elberia.tiduan.feature.profile.ProfileRecordEditMatchScoreInput
import com.elberia.tiduan.feature.profile.profileRecordEditParseMatchScoreInput
import dagger.hilt.android.lifecycle.HiltViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import retrofit2.HttpException

/**
 * Looks up a project for the editor in three places, in order: the visible entries, then every
 * section of availableSections, then the flat projects list. The first id match wins, and null
 * means no source has it.
 */
internal fun TiduanHomeUiState.projectByIdForEditor(projectId: String): TiduanExerciseProjectView? =
    projectList.visibleProjects.firstOrNull { it.project.id == projectId }?.project
        ?: projectList.availableSections.asSequence().flatMap { it.projects.asSequence() }.firstOrNull { it.project.id == projectId }?.project
        ?: projects.firstOrNull { it.id == projectId }

/**
 * Returns a copy with selectedVariantUnitCode set to the trimmed code, overwriting any existing
 * key of that name. A null or blank code returns the receiver itself unchanged, so " kg " is
 * stored as "kg" and "  " adds nothing.
 */
internal fun JsonObject.withSelectedVariantUnitCode(unitCode: String?): JsonObject {
    val safeUnitCode = unitCode?.trim()?.ifEmpty { null } ?: return this
    return buildJsonObject {
        forEach { (key, value) -> put(key, value) }
        put("selectedVariantUnitCode", safeUnitCode)
    }
}

/**
 * Builds at most four avatar cells from the team's display members, in displayMembers order. Each
 * cell carries the member's avatar ids, with blank values turned into null, and as glyph the first
 * character of the trimmed display name, falling back to a fixed character when that name is
 * blank.
 */
internal fun TeamView.pendingCheckInAvatarCells(): List<TiduanHomePendingCheckInAvatarCell> =
    displayMembers()
        .take(4)
        .map { member ->
            val safeCharacter = member.teamDisplayName
                .trim()
                .take(1)
                .ifEmpty { "队" }
            TiduanHomePendingCheckInAvatarCell(
                avatarFileId = member.user.avatarFileId?.trim()?.ifEmpty { null },
                avatarUrl = member.user.avatarUrl?.trim()?.ifEmpty { null },
                glyph = safeCharacter,
            )
        }

/**
 * Existing records keep their order and new ones follow in page order, so ids [1, 2] merged with
 * [2, 3, 3] give [1, 2, 3].
 */
internal fun mergePersonalRecords(
    records: List<TiduanExerciseRecordView>,
    nextRecords: List<TiduanExerciseRecordView>,
): List<TiduanExerciseRecordView> {
    val existingIds = records.mapTo(linkedSetOf()) { it.id }
    // Adding to the set also drops duplicates inside nextRecords.
    return records + nextRecords.filter { existingIds.add(it.id) }
}

/**
 * Puts a newly created record at the head of the list and removes any older copy with the same id.
 * Total grows by one only when the id was not already loaded, so re-adding a present record keeps
 * total as is. The list error is cleared either way.
 */
internal fun TiduanHomePersonalRecordsState.withCreatedRecord(
    record: TiduanExerciseRecordView,
): TiduanHomePersonalRecordsState {
    val duplicate = records.any { it.id == record.id }
    return copy(
        errorMessage = null,
        records = listOf(record) + records.filter { it.id != record.id },
        total = if (duplicate) {
            total
        } else {
            total + 1
        },
    )
}

/**
 * Only the cover image is resolved for list rows; a record without a cover contributes no ids.
 */
internal fun recordCoverFileIds(record: TiduanExerciseRecordView): List<String> =
    listOfNotNull(record.coverFileId)

/**
 * Collects every file a detail view needs, in the order cover, images, video, then the author's
 * avatar. Because distinct keeps the first occurrence, an id used both as cover and as image is
 * requested once.
 */
internal fun recordDetailFileIds(record: TiduanExerciseRecordView): List<String> =
    buildList {
        record.coverFileId?.let(::add)
        addAll(record.imageFileIds)
        record.videoFileId?.let(::add)
        record.user.avatarFileId?.let(::add)
    }.distinct()

/**
 * A caller that constructs the view model without passing a reminderScheduler gets
 * NoopTiduanCheckInReminderScheduler.
 */
@HiltViewModel
class TiduanHomeViewModel @Inject constructor(
    private val authSessionRepository: AuthSessionRepository,
    internal val checkInRepository: TiduanCheckInRepository,
    internal val exerciseProjectRepository: TiduanExerciseProjectRepository,
    internal val fileRepository: TiduanFileRepository,
    private val jumpRopeRecognitionPreferencesRepository: TiduanJumpRopeRecognitionPreferencesRepository,
    internal val subscriptionRepository: TiduanSubscriptionRepository,
    internal val teamRepository: TeamRepository,
    private val reminderScheduler: TiduanCheckInReminderScheduler = NoopTiduanCheckInReminderScheduler,
) : ViewModel() {
    // Single source of truth for the screen. Every write goes through update, which applies its
    // lambda atomically against the latest value, so coroutines finishing in any order do not
    // overwrite each other's fields.
    internal val mutableUiState = MutableStateFlow(TiduanHomeUiState())
    // Read-only view handed to the UI.
    val uiState: StateFlow<TiduanHomeUiState> = mutableUiState.asStateFlow()
    // Bumped on every load so that results of superseded loads are dropped.
    private var homeLoadGeneration = 0
    // Separate counter for the activity load, so a new home load does not invalidate an activity
    // result and a new activity load does not invalidate a home result.
    private var activityLoadGeneration = 0

    // Reads the sensitivity before the first refresh; both launch coroutines, so neither waits for
    // the other.
    init {
        observeJumpRopeRecognitionPreferences()
        refreshHome()
    }

    // Takes only the first value emitted by the preferences flow and copies it into state; later
    // emissions are not collected.
    private fun observeJumpRopeRecognitionPreferences() {
        viewModelScope.launch {
            val sensitivity = jumpRopeRecognitionPreferencesRepository.sensitivity.first()
            mutableUiState.update { state ->
                state.copy(jumpRopeRecognitionSensitivity = sensitivity)
            }
        }
    }

    // Updates state at once so the UI reflects the choice, then persists it in a separate
    // coroutine.
    fun updateJumpRopeRecognitionSensitivity(sensitivity: TiduanJumpRopeRecognitionSensitivity) {
        mutableUiState.update { state ->
            state.copy(jumpRopeRecognitionSensitivity = sensitivity)
        }
        viewModelScope.launch {
            jumpRopeRecognitionPreferencesRepository.setSensitivity(sensitivity)
        }
    }

    // Starts the home load and the activity load. Each bumps its own generation, so calling this
    // again while earlier loads run makes their results be ignored.
    fun refreshHome() {
        loadHomeData()
        loadActivitySummary()
    }

    // Loads projects, score records and entitlement once. Without force it returns while a load
    // runs or after one has finished, including a failed one, since failure also sets hasLoaded.
    fun loadPersonalStats(force: Boolean = false) {
        val currentStats = mutableUiState.value.personalStats
        if (!force && (currentStats.isLoading || currentStats.hasLoaded)) {
            return
        }
        viewModelScope.launch {
            mutableUiState.update { state ->
                state.copy(
                    personalStats = state.personalStats.copy(
                        isLoading = true,
                        errorMessage = null,
                    ),
                )
            }
            // The three requests run concurrently, and the Triple waits for all of them; the first
            // failure ends the block. On success the selected project is kept only if its id is
            // among the new projects, so a selected id that is no longer listed becomes null.
            runCatching {
                val projectsDeferred = async { projectsDeferred() }
                val recordsDeferred = async { recordsDeferred() }
                val entitlementDeferred = async { entitlementDeferred() }
                Triple(
                    projectsDeferred.await(),
                    recordsDeferred.await(),
                    entitlementDeferred.await(),
                )
            }.onSuccess { (projects, records, entitlement) ->
                mutableUiState.update { state ->
                    state.copy(
                        personalStats = state.personalStats.copy(
                            isLoading = false,
                            hasLoaded = true,
                            hasPersonalVip = tiduanPersonalHasActiveVip(entitlement),
                            projects = projects,
                            records = records,
                            selectedProjectId = state.personalStats.selectedProjectId
                                ?.takeIf { projectId -> projects.any { it.id == projectId } },
                            errorMessage = null,
                        ),
                    )
                }
            }.onFailure { throwable ->
                if (throwable is CancellationException) {
                    // Cancellation is rethrown so the coroutine ends instead of showing an error;
                    // every failure handler below follows the same pattern.
                    throw throwable
                }
                // hasLoaded is set on failure too, so only a forced call retries.
                mutableUiState.update { state ->
                    state.copy(
                        personalStats = state.personalStats.copy(
                            isLoading = false,
                            hasLoaded = true,
                            errorMessage = throwable.userFacingMessage(),
                        ),
                    )
                }
            }
        }
    }

    // Selects a project and its variant together; passing no variantId clears any earlier variant
    // choice.
    fun openStatsProject(projectId: String, variantId: String? = null) {
        mutableUiState.update {
            it.copy(
                personalStats = it.personalStats.copy(
                    selectedProjectId = projectId,
                    selectedVariantId = variantId
                )
            )
        }
    }

    fun selectStatsVariant(variantId: String) {
        mutableUiState.update {
            it.copy(
                personalStats = it.personalStats.copy(selectedVariantId = variantId)
            )
        }
    }

    fun selectStatsPeriod(period: TiduanHomeStatsPeriod) {
        mutableUiState.update {
            it.copy(personalStats = it.personalStats.copy(selectedPeriod = period))
        }
    }

    // Reloads from page 1 and replaces the loaded list rather than merging into it. Like
    // loadPersonalStats, it is guarded unless force is set.
    fun loadPersonalRecords(force: Boolean = false) {
        val current = mutableUiState.value.personalRecords
        if (!force && (current.isLoading || current.hasLoaded)) return
        viewModelScope.launch {
            mutableUiState.update {
                it.copy(personalRecords = it.personalRecords.copy(isLoading = true, isLoadingMore = false, errorMessage = null))
            }
            runCatching {
                // Always requests the first page, with the fixed page size of 30.
                checkInRepository.personalExerciseRecords(1, PersonalRecordsPageSize)
            }.onSuccess { response ->
                mutableUiState.update {
                    // Keep the selection only while the selected record is still in the loaded page.
                    val selectedId = it.personalRecords.selectedRecordId
                        ?.takeIf { id -> response.records.any { record -> record.id == id } }
                    it.copy(
                        personalRecords = it.personalRecords.copy(
                            records = response.records,
                            page = response.page,
                            totalPages = response.totalPages,
                            total = response.total,
                            selectedRecordId = selectedId,
                            hasLoaded = true,
                            isLoading = false,
                            errorMessage = null
                        )
                    )
                }
                // Once the page is in state, starts resolving the cover images of its records.
                resolvePersonalRecordFiles(response.records.flatMap { profile -> recordCoverFileIds(profile) })
            }.onFailure { error ->
                if (error is CancellationException) throw error
                mutableUiState.update {
                    it.copy(personalRecords = it.personalRecords.copy(isLoading = false, hasLoaded = true, errorMessage = error.userFacingMessage()))
                }
            }
        }
    }

    // Fetches the following page only when canLoadMore holds and neither a first load nor another
    // page load is running.
    fun loadMorePersonalRecords() {
        val current = mutableUiState.value.personalRecords
        if (!current.canLoadMore || current.isLoadingMore || current.isLoading) return
        viewModelScope.launch {
            // Computed from the page stored by the last successful load. A failed page load leaves
            // page unchanged, so the next call asks for the same page again.
            val nextPage = mutableUiState.value.personalRecords.page + 1
            mutableUiState.update {
                it.copy(personalRecords = it.personalRecords.copy(isLoadingMore = true, errorMessage = null))
            }
            runCatching {
                checkInRepository.personalExerciseRecords(nextPage, PersonalRecordsPageSize)
            }.onSuccess { response ->
                mutableUiState.update {
                    // Records are merged, not replaced, so rows already shown keep their position
                    // and ids repeated across shifted pages are dropped. Page, totalPages and
                    // total follow the server response.
                    it.copy(
                        personalRecords = it.personalRecords.copy(
                            records = mergePersonalRecords(it.personalRecords.records, response.records),
                            page = response.page,
                            totalPages = response.totalPages,
                            total = response.total,
                            isLoadingMore = false,
                            errorMessage = null
                        )
                    )
                }
                resolvePersonalRecordFiles(response.records.flatMap { profile -> recordCoverFileIds(profile) })
            }.onFailure { error ->
                if (error is CancellationException) throw error
                mutableUiState.update {
                    // A failed page leaves the loaded records in place and only reports the error.
                    it.copy(personalRecords = it.personalRecords.copy(isLoadingMore = false, errorMessage = error.userFacingMessage()))
                }
            }
        }
    }

    fun openPersonalRecord(recordId: String) {
        mutableUiState.update {
            // selectedRecord follows selectedRecordId, so the call below resolves the files of a
            // record that is already loaded and returns early otherwise.
            it.copy(personalRecords = it.personalRecords.copy(selectedRecordId = recordId))
        }
        resolveSelectedPersonalRecordFiles()
    }

    // Resolves the cover, images, video and avatar of the selected record, and does nothing when
    // no record is selected.
    fun resolveSelectedPersonalRecordFiles() {
        val record = mutableUiState.value.personalRecords.selectedRecord ?: return
        resolvePersonalRecordFiles(recordDetailFileIds(record))
    }

    // Deletes the selected record. The id is captured before launching, so a selection change
    // during the request does not change which record is deleted. Returns early with no selection
    // or while a delete is running.
    fun deleteSelectedPersonalRecord(onDeleted: () -> Unit) {
        val selectedRecordId = mutableUiState.value.personalRecords.selectedRecordId ?: return
        if (mutableUiState.value.personalRecords.isDeletingSelectedRecord) return
        viewModelScope.launch {
            mutableUiState.update {
                it.copy(
                    personalRecords = it.personalRecords.copy(
                        isDeletingSelectedRecord = true,
                        mutationErrorMessage = null
                    )
                )
            }
            runCatching { checkInRepository.deleteExerciseRecord(selectedRecordId) }
                .onSuccess { response ->
                    mutableUiState.update {
                        // The list is filtered by the id the server reports as deleted, and the
                        // selection is cleared only if it still points at that record.
                        val remainingRecords = it.personalRecords.records
                            .filter { record -> record.id != response.recordId }
                        val nextSelectedRecordId = it.personalRecords.selectedRecordId
                            ?.takeUnless { selectedId -> selectedId == response.recordId }
                        // Total drops by one but never below 0.
                        it.copy(
                            personalRecords = it.personalRecords.copy(
                                records = remainingRecords,
                                total = (it.personalRecords.total - 1).coerceAtLeast(0),
                                isDeletingSelectedRecord = false,
                                selectedRecordId = nextSelectedRecordId,
                                mutationErrorMessage = null
                            )
                        )
                    }
                    // Refreshes home and activity data after the list is updated, then notifies
                    // the caller.
                    refreshHome()
                    onDeleted()
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    mutableUiState.update {
                        it.copy(
                            personalRecords = it.personalRecords.copy(
                                isDeletingSelectedRecord = false,
                                mutationErrorMessage = error.userFacingMessage()
                            )
                        )
                    }
                }
        }
    }

    fun clearPersonalRecordMutationError() {
        mutableUiState.update {
            it.copy(personalRecords = it.personalRecords.copy(mutationErrorMessage = null))
        }
    }

    // Keeps the date only if the current activity summary allows selecting it; null or a
    // non-selectable date clears the selection. The cover of the newly selected day's record is
    // then resolved if needed.
    fun selectActivityDate(localDateString: String?) {
        mutableUiState.update {
            it.copy(
                selectedActivityDateString = localDateString
                    ?.takeIf { date ->
                        it.activitySummary.isSelectable(date)
                    }
            )
        }
        resolveSelectedActivityCoverIfNeeded()
    }

    // Show and hide pass no project id, so projectMutationProjectId stays null while they run.
    fun showProject(projectId: String) {
        mutateProjectList {
            exerciseProjectRepository.showUserExerciseProject(projectId)
        }
    }

    fun hideProject(projectId: String) {
        mutateProjectList {
            exerciseProjectRepository.hideUserExerciseProject(projectId)
        }
    }

    // Reorders the visible projects optimistically. Out-of-range indices or an unchanged position
    // do nothing.
    fun moveVisibleProject(fromIndex: Int, toIndex: Int) {
        val currentState = mutableUiState.value
        val projectList = currentState.projectList
        val visibleProjects = currentState.projectList.visibleProjects
        if (fromIndex !in visibleProjects.indices || toIndex !in visibleProjects.indices || fromIndex == toIndex) return
        // Captured before the optimistic write so that a failed request can restore exactly this
        // list.
        val previousList = projectList
        // Removes the item, then inserts it at toIndex. Visible [A, B, C] moved from 0 to 2 gives
        // [B, C, A], and moved from 2 to 0 gives [C, A, B].
        val reorderedProjects = visibleProjects.toMutableList().apply {
            add(toIndex, removeAt(fromIndex))
        }
        // The full ordered id list is sent, not just the moved project.
        val projectIds = reorderedProjects.map { it.project.id }
        // Apply the new order right away; it is rolled back if the server rejects it.
        mutableUiState.update {
            it.copy(
                projectList = projectList.copy(visibleProjects = reorderedProjects),
                projects = reorderedProjects.map { projectView -> projectView.project },
                projectMutationProjectId = "__reorder__",
                projectListErrorMessage = null
            )
        }

        viewModelScope.launch {
            // On success the server's list replaces the optimistic one.
            runCatching { exerciseProjectRepository.reorderUserExerciseProjects(projectIds) }
                .onSuccess { projectList ->
                    replaceProjectList(projectList)
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    mutableUiState.update {
                        it.copy(
                            projectList = previousList,
                            projects = previousList.visibleProjects.map { projectView -> projectView.project },
                            projectListErrorMessage = error.userFacingMessage()
                        )
                    }
                }
            // Clears the "__reorder__" marker after both success and error.
            mutableUiState.update {
                it.copy(projectMutationProjectId = null)
            }
        }
    }

    // Creates a fixed daily-record project with the trimmed name; a blank name sets an error and
    // sends nothing.
    fun createDailyRecordProject(name: String) {
        val trimmedName = name.trim()
        if (trimmedName.isEmpty()) {
            mutableUiState.update { it.copy(projectListErrorMessage = "请输入项目名称。") }
            return
        }
        // "__create__" marks the pending list mutation for a project that has no id yet.
        mutateProjectList("__create__") {
            // The VIP check runs inside the mutation. A missing entitlement therefore surfaces
            // through mutateProjectList's failure path as projectListErrorMessage, and no create
            // request is made.
            val entitlement = subscriptionRepository.currentPersonalEntitlement()
            if (!tiduanPersonalHasActiveVip(entitlement)) {
                throw TiduanProjectCreationVipRequiredException()
            }
            // Arguments are positional. Apart from the trimmed name, every value is fixed,
            // including a one-element variant list.
            exerciseProjectRepository.createUserExerciseProject(
                TiduanUserExerciseProjectCreateInput(
                    false,
                    "higher_better",
                    "user",
                    "daily_record",
                    "daily-record",
                    true,
                    trimmedName,
                    null,
                    "photo",
                    null,
                    0,
                    emptyList(),
                    listOf(TiduanUserExerciseProjectVariantInput("default", true, false, "默认", null, null)),
                ),
            )
        }
    }

    // The deleted project's id serves as the pending marker while the request runs.
    fun deleteProject(projectId: String) {
        mutateProjectList(projectId) {
            exerciseProjectRepository.deleteUserExerciseProject(projectId)
        }
    }

    // Opens the editor for an existing project when projectByIdForEditor finds the id, otherwise
    // for a blank draft. An unknown id therefore behaves like creating a new project.
    fun openProjectEditor(projectId: String? = null) {
        val project = projectId?.let { mutableUiState.value.projectByIdForEditor(it) }
        val iconPreset = project?.iconPreset
        // The editor state is replaced wholesale, dropping any earlier draft and error.
        // iconPresets starts with the project's own preset so that it is available before the
        // manifest arrives.
        mutableUiState.update { state ->
            state.copy(
                projectEditor = TiduanUserProjectEditorState(
                    draft = project?.let { TiduanProjectDraft(it).normalized() } ?: TiduanProjectDraft(),
                    editingProjectId = project?.id,
                    hasExerciseRecords = project != null && project.hasExerciseRecords,
                    iconPresets = listOfNotNull(iconPreset),
                    variantExerciseRecordCounts = project?.variantExerciseRecordCounts ?: emptyMap(),
                ),
            )
        }
        // Units and icon presets are fetched again each time the editor opens.
        loadProjectEditorResources()
    }

    // Fetches units and the icon manifest one after the other, not in parallel, and applies both
    // results in one update. Each can fail on its own, and if both fail the icon error replaces
    // the units error.
    fun loadProjectEditorResources() {
        viewModelScope.launch {
            mutableUiState.update { state ->
                state.copy(
                    projectEditor = state.projectEditor.copy(
                        errorMessage = null,
                        isLoadingUnits = true,
                        isLoadingIconPresets = true,
                    ),
                )
            }
            val unitsResult = runCatching { exerciseProjectRepository.units() }
            val iconPresetResult = runCatching { exerciseProjectRepository.iconPresetManifest() }
            mutableUiState.update { state ->
                var editor = state.projectEditor.copy(isLoadingUnits = false, isLoadingIconPresets = false)
                unitsResult
                    .onSuccess { units -> editor = editor.copy(units = units) }
                    .onFailure { throwable ->
                        if (throwable is CancellationException) throw throwable
                        editor = editor.copy(errorMessage = throwable.userFacingMessage())
                    }
                // Presets already in the editor come first and win on duplicate ids, so the
                // project's own preset stays ahead of the manifest icons.
                iconPresetResult
                    .onSuccess { manifest ->
                        val iconPresets = (editor.iconPresets + manifest.icons).distinctBy { it.id }
                        // Preselect the first available icon when the draft has none yet.
                        val draft = if (editor.draft.iconPresetId.isBlank() && manifest.icons.isNotEmpty()) {
                            // normalized runs again because the icon id changed.
                            editor.draft.copy(iconPresetId = manifest.icons.first().id).normalized()
                        } else {
                            editor.draft
                        }
                        editor = editor.copy(draft = draft, iconPresets = iconPresets)
                    }
                    .onFailure { throwable ->
                        if (throwable is CancellationException) throw throwable
                        editor = editor.copy(errorMessage = throwable.userFacingMessage())
                    }
                state.copy(projectEditor = editor)
            }
        }
    }

    // Every draft change goes through normalized and clears the editor error, so callers pass only
    // their raw change.
    fun updateProjectEditorDraft(transform: (TiduanProjectDraft) -> TiduanProjectDraft) {
        mutableUiState.update { state ->
            state.copy(
                projectEditor = state.projectEditor.copy(
                    draft = transform(state.projectEditor.draft).normalized(),
                    errorMessage = null,
                ),
            )
        }
    }

    fun clearProjectEditorError() {
        mutableUiState.update { state ->
            state.copy(projectEditor = state.projectEditor.copy(errorMessage = null))
        }
    }

    internal fun saveProjectEditorVariant(variant: TiduanProjectVariantDraft, index: Int?) {
        updateProjectEditorDraft { draft ->
            val variants = draft.variants.toMutableList()
            // Replace the variant at a valid index, otherwise append it.
            if (index != null && index >= 0 && index < variants.size) {
                variants[index] = variant
            } else {
                variants.add(variant)
            }
            draft.copy(variants = variants)
        }
    }

    // An index outside the draft's variants does nothing.
    fun deleteProjectEditorVariant(index: Int) {
        val editor = mutableUiState.value.projectEditor
        if (index < 0 || index >= editor.draft.variants.size) return

        val variant = editor.draft.variants[index]
        // Variants missing from the counts map count as having 0 records.
        val recordCount = editor.variantExerciseRecordCounts[variant.id] ?: 0

        if (recordCount > 0) {
            // Variants that already have exercise records are kept but deactivated.
            updateProjectEditorDraft { draft ->
                draft.copy(
                    variants = draft.variants.mapIndexed { i, v ->
                        if (i == index) v.copy(isActive = false) else v
                    },
                )
            }
        } else {
            // With no records the variant is dropped from the list, which shifts later indices
            // down by one.
            updateProjectEditorDraft { draft ->
                draft.copy(
                    variants = draft.variants.filterIndexed { i, _ -> i != index },
                )
            }
        }
    }

    // Validates first: a new project needs validatedCreatePayload, and an existing one needs
    // validatedUpdatePayload, so exactly one payload is non-null. An IllegalArgumentException from
    // validation becomes the editor error and nothing is sent; other exceptions are not caught
    // here.
    fun saveProjectEditor(onSaved: () -> Unit = {}) {
        val editor = mutableUiState.value.projectEditor
        val createPayload = if (editor.editingProjectId == null) {
            try {
                editor.draft.validatedCreatePayload()
            } catch (throwable: IllegalArgumentException) {
                mutableUiState.update { state ->
                    state.copy(
                        projectEditor = state.projectEditor.copy(
                            errorMessage = throwable.message ?: "请稍后重试。",
                        ),
                    )
                }
                return
            }
        } else {
            null
        }
        val updatePayload = if (editor.editingProjectId != null) {
            try {
                editor.draft.validatedUpdatePayload()
            } catch (throwable: IllegalArgumentException) {
                mutableUiState.update { state ->
                    state.copy(
                        projectEditor = state.projectEditor.copy(
                            errorMessage = throwable.message ?: "请稍后重试。",
                        ),
                    )
                }
                return
            }
        } else {
            null
        }

        viewModelScope.launch {
            mutableUiState.update { state ->
                state.copy(
                    projectEditor = state.projectEditor.copy(
                        errorMessage = null,
                        isSaving = true,
                    ),
                )
            }

                // A create checks the VIP entitlement first and does not call the create endpoint
                // without it; an update skips that check.
                val result = if (createPayload != null) {
                    runCatching {
                        val personalEntitlement = subscriptionRepository.currentPersonalEntitlement()
                        if (!tiduanPersonalHasActiveVip(personalEntitlement)) {
                            throw TiduanProjectCreationVipRequiredException()
                        }
                        exerciseProjectRepository.createUserExerciseProject(createPayload)
                    }
                } else {
                    runCatching {
                        // Only reached when editingProjectId was set, so updatePayload was
                        // assigned above.
                        checkNotNull(updatePayload) { "Project update payload is missing." }
                        exerciseProjectRepository.updateUserExerciseProject(updatePayload)
                    }
                }

                // On success the server's list replaces the local one, and the editor resets to a
                // fresh state before onSaved runs.
                result.onSuccess { projectList ->
                    replaceProjectList(projectList)
                    mutableUiState.update { state ->
                        state.copy(projectEditor = TiduanUserProjectEditorState())
                    }
                    onSaved()
                }.onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    // The VIP exception gets a fixed message; every other error goes through
                    // userFacingMessage.
                    val message = when (throwable) {
                        is TiduanProjectCreationVipRequiredException -> "创建体锻项目需开通 VIP"
                        else -> throwable.userFacingMessage()
                    }
                    mutableUiState.update { state ->
                        state.copy(
                            projectEditor = state.projectEditor.copy(
                                errorMessage = message,
                                isSaving = false,
                            ),
                        )
                    }
                }
        }
    }

    // Validates a manual record synchronously. The first failing rule is written to
    // recordingErrorMessage and the method returns. Only when all rules pass does it mark the
    // submission in progress and launch the submit task.
    internal fun submitPersonalManualRecord(
        project: TiduanExerciseProjectView,
        variantId: String,
        resultText: String,
        note: String,
        matchScoreInput: ProfileRecordEditMatchScoreInput?,
        photoUploads: List<TiduanRecordPhotoUpload>,
        videoUpload: TiduanRecordVideoUpload?,
        selectedTargets: List<TiduanHomePendingCheckInTaskTarget>?,
        onSubmitted: (TiduanExerciseRecordView) -> Unit,
    ) {
        // Worked case: " 12.5 " trims to "12.5" and parses to 12.5, and an empty field gives null.
        // "abc" parses to null and is rejected below, even if the video supplies a value.
        val parsedResult = resultText.trim().takeIf { it.isNotEmpty() }
        val parsedResultMillis = parsedResult?.toDoubleOrNull()
        // A value recognized from the video takes precedence over the typed result.
        val effectiveResultMillis = videoUpload?.recognizedResultValue ?: parsedResultMillis
        if (parsedResult != null && parsedResultMillis == null) {
            mutableUiState.update { it.copy(recordingErrorMessage = "成绩必须是数字。") }
            return
        }
        // Falls back to the first active variant when the requested one is missing or inactive; an
        // inactive requested variant is never used.
        val selectedVariant = project.variants.firstOrNull { it.id == variantId && it.isActive }
            ?: project.variants.firstOrNull { it.isActive }
        if (selectedVariant == null) {
            mutableUiState.update { it.copy(recordingErrorMessage = "当前项目没有可用规格。") }
            return
        }
        // The variant's unit wins over the project's default unit.
        val recordUnitCode = selectedVariant.unitCode ?: project.resultUnitCode
        // A project that requires a score must end up with a value from either the video or the
        // text; any other project must have none.
        if (tiduanProjectRequiresScore(project) && effectiveResultMillis == null) {
            mutableUiState.update { it.copy(recordingErrorMessage = "请填写成绩。") }
            return
        }
        if (!tiduanProjectRequiresScore(project) && effectiveResultMillis != null) {
            mutableUiState.update { it.copy(recordingErrorMessage = "当前项目不能填写成绩。") }
            return
        }
        // Negative values are rejected unless the project allows them; 0 is accepted.
        if (effectiveResultMillis != null && effectiveResultMillis < 0 && !project.allowNegativeResultValue) {
            mutableUiState.update { it.copy(recordingErrorMessage = "当前项目不允许负分值。") }
            return
        }
        // A null input means no match score. A non-null input that does not parse as complete is
        // an error rather than being dropped.
        val parsedMatchScoreInput = if (matchScoreInput == null) {
            null
        } else {
            profileRecordEditParseMatchScoreInput(matchScoreInput)
                ?: run {
                    mutableUiState.update { it.copy(recordingErrorMessage = "请选择完整比分。") }
                    return
                }
        }
        // Progress is initialised from whether photos and a video are present.
        mutableUiState.update {
            it.copy(
                isSubmittingRecord = true,
                recordingErrorMessage = null,
                recordSubmissionProgress = TiduanRecordSubmissionProgress.initial(
                    hasPhotos = photoUploads.isNotEmpty(),
                    hasVideo = videoUpload != null,
                ),
            )
        }
        // submitPersonalManualRecordTask builds the coroutine body from the validated values,
        // including the unit code chosen above.
        viewModelScope.launch(
            block = submitPersonalManualRecordTask(
                photoUploads = photoUploads,
                videoUpload = videoUpload,
                selectedTargets = selectedTargets,
                project = project,
                variant = selectedVariant,
                matchScore = parsedMatchScoreInput,
                note = note,
                submittedResultValue = effectiveResultMillis,
                selectedVariantUnitCode = recordUnitCode,
                onSubmitted = onSubmitted,
            ),
        )
    }

    fun clearRecordingError() {
        mutableUiState.update { it.copy(recordingErrorMessage = null) }
    }
    fun clearProjectListError() {
        mutableUiState.update { it.copy(projectListErrorMessage = null) }
    }

    // Loads the project list and teams concurrently, then fetches each team's current check-in
    // tasks one team at a time.
    private fun loadHomeData() {
        val generation = ++homeLoadGeneration
        viewModelScope.launch {
            mutableUiState.update { it.copy(homeErrorMessage = null, isLoadingHome = true) }
            runCatching {
                val projectList = async { projectListDeferred() }
                val teams = async { teamsDeferred() }
                val projectsView = projectList.await()
                val loadedTeams = teams.await()
                // Sends one request per team, in sequence; with no teams nothing is requested and
                // all lists below are empty.
                val pendingCheckIns = loadedTeams.map { team -> team to checkInRepository.currentTasks(team.id) }
                // Creates one target per task, titled with the project name and variant name
                // joined by " · ". For example, two teams with 3 and 1 tasks give 4 targets.
                val taskTargets = pendingCheckIns.flatMap { (team, tasks) ->
                    tasks.tasks.map { task ->
                        TiduanHomePendingCheckInTaskTarget(
                            checkinTaskId = task.id,
                            completedAt = task.currentUserParticipant?.completedAt,
                            projectIconAsset = task.project.iconPreset?.iconAsset,
                            projectId = task.project.id,
                            projectVariantId = task.projectVariant.id,
                            taskTitle = "${task.project.name} · ${task.projectVariant.name}",
                            teamId = team.id,
                            teamName = team.name
                        )
                    }
                }
                // Adds one free check-in target per team, with no task id and empty project ids,
                // so the same two teams add 2 more targets.
                val freeDrawTargets = pendingCheckIns.map { (team, _) ->
                    TiduanHomePendingCheckInTaskTarget(
                        checkinTaskId = null,
                        completedAt = null,
                        projectId = "",
                        projectVariantId = "",
                        taskTitle = "自由打卡",
                        teamId = team.id,
                        teamName = team.name,
                        teamAvatarCells = team.pendingCheckInAvatarCells()
                    )
                }
                val counts = TiduanHomePendingCheckInCounts(
                    responses = pendingCheckIns.map { (_, tasks) -> tasks },
                    freeTargets = freeDrawTargets,
                    targets = taskTargets
                )
                Triple(projectsView, counts, pendingCheckIns)
            }.onSuccess { (projectsView, counts, pendingCheckIns) ->
                if (homeLoadGeneration != generation) return@launch
                // Reminders are scheduled only when a user id is available, using every team's
                // tasks and the current Shanghai calendar date.
                val currentAuthenticatedUserId = currentAuthenticatedUserId()
                if (currentAuthenticatedUserId != null) {
                    reminderScheduler.scheduleAllTeamReminders(
                        userId = currentAuthenticatedUserId,
                        entries = pendingCheckIns.map { (team, tasks) ->
                            TiduanCheckInReminderTeamTasks(
                                team = team,
                                tasks = tasks.tasks
                            )
                        },
                        localDate = currentTiduanHomeShanghaiDateString()
                    )
                }
                // projects is rebuilt from visibleProjects so that both stay in step.
                mutableUiState.update {
                    it.copy(
                        homeErrorMessage = null,
                        isLoadingHome = false,
                        pendingCheckInCounts = counts,
                        projectList = projectsView,
                        projects = projectsView.visibleProjects.map { entry -> entry.project }
                    )
                }
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                // A stale failure is ignored so that it cannot overwrite a newer load's state.
                if (homeLoadGeneration == generation) {
                    mutableUiState.update {
                        it.copy(homeErrorMessage = throwable.userFacingMessage(), isLoadingHome = false)
                    }
                }
            }
        }
    }

    // Sessions in the Authenticated or PendingDeletion state yield the user id; Checking and
    // Unauthenticated yield null.
    private fun currentAuthenticatedUserId(): String? =
        when (val state = authSessionRepository.state.value) {
            is AuthSessionState.Authenticated -> state.session.user.id
            is AuthSessionState.PendingDeletion -> state.session.user.id
            AuthSessionState.Checking,
            AuthSessionState.Unauthenticated -> null
        }

    // Formats the current instant as yyyy-MM-dd in the Asia/Shanghai time zone, whatever the
    // device zone is. SimpleDateFormat instances are not meant for concurrent use, so a new one is
    // built per call.
    private fun currentTiduanHomeShanghaiDateString(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        }.format(Date())

    // Computes the date range once before launching, then loads every record inside it and builds
    // the summary from them.
    private fun loadActivitySummary() {
        val generation = ++activityLoadGeneration
        val range = TiduanHomeActivitySummary.dateRange()
        viewModelScope.launch {
            mutableUiState.update { it.copy(isLoadingActivity = true, activityErrorMessage = null) }
            runCatching {
                loadActivityRecords(
                    recordedFrom = TiduanHomeActivitySummary.isoString(range.start),
                    recordedTo = TiduanHomeActivitySummary.isoString(range.end)
                )
            }.onSuccess { records ->
                // Results of a load that a newer one has replaced are dropped.
                if (activityLoadGeneration == generation) {
                    // The previous selection is passed to selectedLocalDateString, which keeps or
                    // replaces it for the new summary. The cover of the resulting day is then
                    // resolved.
                    val summary = TiduanHomeActivitySummary.from(records)
                    mutableUiState.update { state ->
                        state.copy(
                            activityErrorMessage = null,
                            isLoadingActivity = false,
                            activitySummary = summary,
                            selectedActivityDateString = summary.selectedLocalDateString(state.selectedActivityDateString)
                        )
                    }
                    resolveSelectedActivityCoverIfNeeded()
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                if (activityLoadGeneration == generation) {
                    mutableUiState.update { it.copy(isLoadingActivity = false, activityErrorMessage = error.userFacingMessage()) }
                }
            }
        }
    }

    // Pages through all records between the two timestamps, most recently recorded first, 60 per
    // page. It stops once the page number reaches totalPages, so totalPages 3 requests pages 1, 2
    // and 3, and totalPages 0 stops after page 1.
    private suspend fun loadActivityRecords(
        recordedFrom: String,
        recordedTo: String
    ): List<TiduanExerciseRecordView> {
        val records = mutableListOf<TiduanExerciseRecordView>()
        var page = 1
        while (true) {
            val result = checkInRepository.personalExerciseRecords(
                page = page,
                pageSize = PersonalStatsPageSize,
                recordedFrom = recordedFrom,
                recordedTo = recordedTo,
                sort = TiduanExerciseRecordListSort.recorded_desc
            )
            records += result.records
            if (page >= result.totalPages) break
            page += 1
        }
        return records
    }

    // Uses the same paging as loadActivityRecords but without a date range or sort, keeping only
    // records that have a score result. A page whose records all lack a score adds nothing, but
    // paging continues.
    suspend fun loadAllPersonalScoreRecords(): List<TiduanExerciseRecordView> {
        val records = mutableListOf<TiduanExerciseRecordView>()
        var page = 1
        while (true) {
            val result = checkInRepository.personalExerciseRecords(
                page = page,
                pageSize = PersonalStatsPageSize
            )
            records += result.records.filter { it.tiduanHasScoreResult() }
            if (page >= result.totalPages) break
            page += 1
        }
        return records
    }

    // Resolves the selected day's cover unless it is blank, already resolved or already in flight.
    // The id is marked in resolvingFileIds before the request, so repeat calls skip it.
    private fun resolveSelectedActivityCoverIfNeeded() {
        val state = mutableUiState.value
        val fileId = state.selectedActivityRecord?.coverFileId?.trim()?.takeIf { it.isNotEmpty() } ?: return
        if (state.resolvedFilesById[fileId] != null || fileId in state.resolvingFileIds) return
        mutableUiState.update { it.copy(resolvingFileIds = it.resolvingFileIds + fileId) }
        viewModelScope.launch {
            runCatching {
                authSessionRepository.resolveFiles(listOf(fileId))
            }.onSuccess { result ->
                val resolved = result.files.associateBy { it.fileId }
                mutableUiState.update { current ->
                    current.copy(
                        resolvedFilesById = current.resolvedFilesById + resolved,
                        resolvingFileIds = current.resolvingFileIds - fileId
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // The in-flight mark is removed on failure as well, so a later call can try the id
                // again.
                mutableUiState.update { current ->
                    current.copy(resolvingFileIds = current.resolvingFileIds - fileId)
                }
            }
        }
    }

    // Batch version: ids are trimmed, blanks and duplicates are removed, and ids already resolved
    // or in flight are skipped. For example, [" a ", "a", "", "b"] with b already resolved
    // requests only ["a"].
    internal fun resolvePersonalRecordFiles(fileIds: List<String>) {
        val nextFileIds = fileIds
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
            .filterNot { fileId -> mutableUiState.value.resolvedFilesById.containsKey(fileId) }
            .filterNot { fileId -> fileId in mutableUiState.value.resolvingFileIds }
        // With nothing left to fetch, there is no state change and no request.
        if (nextFileIds.isEmpty()) return
        mutableUiState.update { state -> state.copy(resolvingFileIds = state.resolvingFileIds + nextFileIds) }
        viewModelScope.launch {
            runCatching { authSessionRepository.resolveFiles(nextFileIds) }
                .onSuccess { response ->
                    mutableUiState.update { state ->
                        state.copy(
                            resolvedFilesById = state.resolvedFilesById + response.files.associateBy(BatchResolvedFileView::fileId),
                            resolvingFileIds = state.resolvingFileIds - nextFileIds.toSet(),
                        )
                    }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    mutableUiState.update { state ->
                        state.copy(resolvingFileIds = state.resolvingFileIds - nextFileIds.toSet())
                    }
                }
        }
    }

    // Runs one project-list change. It sets projectId as the pending marker and clears the list
    // error, runs block, and on success replaces the list with what block returned. The marker is
    // cleared after both success and error.
    private fun mutateProjectList(
        projectId: String? = null,
        block: suspend () -> TiduanUserExerciseProjectListView,
    ) {
        mutableUiState.update {
            it.copy(projectListErrorMessage = null, projectMutationProjectId = projectId)
        }
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess(::replaceProjectList)
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    mutableUiState.update {
                        it.copy(projectListErrorMessage = error.userFacingMessage())
                    }
                }
            mutableUiState.update { it.copy(projectMutationProjectId = null) }
        }
    }

    // Keeps projects equal to the project part of each visible entry, so both fields describe the
    // same list.
    private fun replaceProjectList(projectList: TiduanUserExerciseProjectListView) {
        mutableUiState.update {
            it.copy(
                projectList = projectList,
                projects = projectList.visibleProjects.map { project -> project.project },
            )
        }
    }

    // Message order: a non-blank field from an HTTP error body, then the exception's own non-blank
    // message, then a fixed fallback.
    internal fun Throwable.userFacingMessage(): String =
        httpErrorMessage()
            ?: message?.takeIf(String::isNotBlank)
            ?: "请稍后重试。"

    // Reads the first non-blank "message", "error" or "code" field from an HTTP error body.
    private fun Throwable.httpErrorMessage(): String? {
        // Non-HTTP errors and missing or blank bodies give null.
        val httpException = this as? HttpException ?: return null
        // The error body is read as a string here, and an OkHttp response body can be consumed
        // only once.
        val rawError = httpException.response()
            ?.errorBody()
            ?.string()
            ?.takeIf(String::isNotBlank)
            ?: return null
        // Invalid JSON, a non-object body or a non-primitive field makes the whole lookup null,
        // which falls back to the exception message.
        return runCatching {
            val payload = Json.parseToJsonElement(rawError).jsonObject
            listOf("message", "error", "code").firstNotNullOfOrNull { key ->
                payload[key]?.jsonPrimitive?.contentOrNull?.takeIf(String::isNotBlank)
            }
        }.getOrNull()
    }

    companion object {
        private const val DefaultErrorMessage = "请稍后重试。"
        private const val DefaultUserProjectIconPresetId = "daily-record"
        /**
         * Page size for the paged personal records list.
         */
        private const val PersonalRecordsPageSize = 30
        /**
         * Page size for the loops that fetch every page, used for stats and the activity summary.
         */
        private const val PersonalStatsPageSize = 60
    }
}
