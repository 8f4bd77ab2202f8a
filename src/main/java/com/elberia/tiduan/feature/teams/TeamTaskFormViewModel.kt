/*
 * Drives a form for creating or editing a team's check-in task, and for deleting it. All form data
 * lives in one state flow: initializeForCreate or initializeForEdit builds a fresh state, setter
 * methods copy it with one field changed, and uiState exposes it read-only. Async work runs in two
 * tracked jobs, one for loading exercise projects in create mode and one for submit or delete, and
 * each is cancelled before it is replaced. A finished mutation sets completion, which the screen
 * clears with consumeCompletion; failures go to errorMessage, which clearError resets.
 */
package com.elberia.tiduan.feature.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.team.TeamMemberView
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.classRoleDisplayText
import com.elberia.tiduan.core.team.displayMembers
import com.elberia.tiduan.core.team.roleDisplayText
import com.elberia.tiduan.core.tiduan.TiduanCheckInParticipantMode
import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView
import com.elberia.tiduan.core.tiduan.TiduanCreateCheckInTaskInput
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectRepository
import com.elberia.tiduan.core.tiduan.TiduanUpdateCheckInTaskInput
import com.elberia.tiduan.core.tiduan.activeSelectableProjects
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Hilt-injected view model holding one form session at a time; calling either initialize method
 * again discards the previous session.
 */
@HiltViewModel
class TeamTaskFormViewModel @Inject constructor(
    private val checkInRepository: TiduanCheckInRepository,
    private val exerciseProjectRepository: TiduanExerciseProjectRepository,
) : ViewModel() {
    /**
     * Every public method writes only through this flow, replacing it wholesale on initialize and
     * copying it elsewhere.
     */
    private val mutableUiState = MutableStateFlow(TeamTaskFormUiState())

    /**
     * The running submit or delete coroutine; cancelling it before starting another means only the
     * newest mutation's outcome is written to state.
     */
    private var mutationJob: Job? = null

    /**
     * The running project fetch; cancelling it on re-initialize or reload keeps a slow response
     * from an earlier session from overwriting the current options.
     */
    private var projectLoadJob: Job? = null

    /**
     * Starts a create session with defaults: today as both start and end date, reminders at 10:30
     * and 19:00, and media evidence required.
     */
    fun initializeForCreate(team: TeamView) {
        // Both jobs are cancelled before the state is replaced, so neither can write results into
        // the new session.
        projectLoadJob?.cancel()
        mutationJob?.cancel()
        // The date is taken in Shanghai time to match the timezone stored in the state below.
        val today = currentShanghaiLocalDateString()
        mutableUiState.value =
            TeamTaskFormUiState(
                mode = TeamTaskFormMode.create,
                sessionKey = "create:${team.id}",
                teamId = team.id,
                teamName = team.name,
                startDate = today,
                endDate = today,
                startReminderTime = "10:30",
                endReminderTime = "19:00",
                requiresMediaEvidence = true,
                participantMode =
                    if (team.teamType == TeamType.class_) {
                        // Class teams default to all class students; every other team type
                        // defaults to all members.
                        TiduanCheckInParticipantMode.class_students
                    } else {
                        TiduanCheckInParticipantMode.all
                    },
                availableParticipantModes = team.teamType.availableParticipantModes(),
                memberOptions = team.displayMembers().map { member -> member.asFormMemberOption() },
                timezone = "Asia/Shanghai",
                isLoadingProjects = true,
            )
        // isInitialized stays false here; loadProjects sets it only once at least one project has
        // arrived.
        loadProjects()
    }

    /**
     * Starts an edit session from an existing task; project and variant come from the task, so no
     * project list is loaded and the state is initialized at once.
     */
    fun initializeForEdit(
        team: TeamView,
        task: TiduanCheckInTaskView,
        canDelete: Boolean,
    ) {
        projectLoadJob?.cancel()
        mutationJob?.cancel()
        // A stored class-automatic participant mode on a team that is not a class falls back to
        // all, because that team's available modes list has no class modes. Null reminder times
        // become empty strings so the fields start blank.
        mutableUiState.value =
            TeamTaskFormUiState(
                mode = TeamTaskFormMode.edit,
                sessionKey = "edit:${task.id}",
                teamId = team.id,
                teamName = team.name,
                taskId = task.id,
                title = task.title,
                selectedProjectId = task.project.id,
                selectedProjectName = task.project.name,
                selectedVariantId = task.projectVariant.id,
                selectedVariantName = task.projectVariant.name,
                startDate = task.startDate,
                endDate = task.endDate,
                startReminderTime = task.startReminderTime.orEmpty(),
                endReminderTime = task.endReminderTime.orEmpty(),
                requiresMediaEvidence = task.requiresMediaEvidence,
                participantMode =
                    task.participantMode
                        .takeUnless { it.isClassAutomaticParticipantMode && team.teamType != TeamType.class_ }
                        ?: TiduanCheckInParticipantMode.all,
                availableParticipantModes = team.teamType.availableParticipantModes(),
                memberOptions = team.displayMembers().map { member -> member.asFormMemberOption() },
                selectedParticipantUserIds = task.participantUserIds.toSet(),
                timezone = task.timezone,
                source = task.source,
                canDelete = canDelete,
                isInitialized = true,
            )
    }

    /**
     * Only create sessions with a team load projects, so a retry is ignored in edit mode or before
     * initialization.
     */
    fun retryProjectLoad() {
        val state = mutableUiState.value
        if (state.mode != TeamTaskFormMode.create || state.teamId == null) return
        loadProjects()
    }

    fun updateTitle(value: String) {
        mutableUiState.update { it.copy(title = value) }
    }

    /**
     * Ignored while canEditDateRange is false, so the date range cannot change in that state.
     */
    fun updateStartDate(value: String) {
        mutableUiState.update { state ->
            if (!state.canEditDateRange) state else state.copy(startDate = value)
        }
    }

    /**
     * Same guard as updateStartDate.
     */
    fun updateEndDate(value: String) {
        mutableUiState.update { state ->
            if (!state.canEditDateRange) state else state.copy(endDate = value)
        }
    }

    fun updateStartReminderTime(value: String) {
        mutableUiState.update { it.copy(startReminderTime = value) }
    }

    fun updateEndReminderTime(value: String) {
        mutableUiState.update { it.copy(endReminderTime = value) }
    }

    fun setRequiresMediaEvidence(value: Boolean) {
        mutableUiState.update { it.copy(requiresMediaEvidence = value) }
    }

    /**
     * Modes not offered for this team's type are dropped, which keeps participantMode inside
     * availableParticipantModes.
     */
    fun selectParticipantMode(mode: TiduanCheckInParticipantMode) {
        if (mode !in mutableUiState.value.availableParticipantModes) return
        mutableUiState.update { it.copy(participantMode = mode) }
    }

    /**
     * Toggles membership after trimming: add returns false when the id is already present, and
     * then it is removed. With {"a"} selected, passing " a " leaves the set empty. A blank id is
     * ignored.
     */
    fun toggleParticipant(userId: String) {
        val trimmedUserId = userId.trim()
        if (trimmedUserId.isEmpty()) return
        mutableUiState.update { state ->
            val selected = state.selectedParticipantUserIds.toMutableSet()
            if (!selected.add(trimmedUserId)) {
                selected.remove(trimmedUserId)
            }
            state.copy(selectedParticipantUserIds = selected)
        }
    }

    /**
     * Only ids found among the loaded projectOptions are accepted; an unknown id leaves the state
     * unchanged. The project's default variant is preselected, and if it has none, the variant
     * fields become null.
     */
    fun selectProject(projectId: String) {
        val trimmedProjectId = projectId.trim()
        if (trimmedProjectId.isEmpty()) return
        mutableUiState.update { state ->
            val project = state.projectOptions.firstOrNull { it.id == trimmedProjectId } ?: return@update state
            val variant = project.defaultVariant()
            state.copy(
                selectedProjectId = project.id,
                selectedProjectName = project.name,
                selectedVariantId = variant?.id,
                selectedVariantName = variant?.name,
            )
        }
    }

    /**
     * The variant must belong to the currently selected project; otherwise, or with no project
     * selected, nothing changes.
     */
    fun selectVariant(variantId: String) {
        val trimmedVariantId = variantId.trim()
        if (trimmedVariantId.isEmpty()) return
        mutableUiState.update { state ->
            val variant =
                state.selectedProject
                    ?.variants
                    ?.firstOrNull { it.id == trimmedVariantId }
                    ?: return@update state
            state.copy(
                selectedVariantId = variant.id,
                selectedVariantName = variant.name,
            )
        }
    }

    fun clearError() {
        mutableUiState.update { it.copy(errorMessage = null) }
    }

    fun consumeCompletion() {
        mutableUiState.update { it.copy(completion = null) }
    }

    /**
     * Validates and sends the form from a snapshot taken at call time, so edits made while the
     * request runs are not included in it.
     */
    fun submit() {
        val state = mutableUiState.value
        val teamId = state.teamId
        if (!state.canSubmit || teamId == null) return
        // A submit that passes the guard replaces any earlier mutation still running.
        mutationJob?.cancel()
        mutableUiState.update { it.copy(isSubmitting = true, errorMessage = null) }
        mutationJob =
            viewModelScope.launch {
                // Validation errors thrown below are caught here like repository errors, and their
                // message becomes errorMessage through userFacingMessage.
                runCatching {
                    when (state.mode) {
                        TeamTaskFormMode.create -> {
                            // A missing project and a missing variant both produce the same prompt
                            // to choose an exercise project.
                            val projectId = state.selectedProjectId ?: throw IllegalArgumentException("请选择体锻项目。")
                            val variantId = state.selectedVariantId ?: throw IllegalArgumentException("请选择体锻项目。")
                            val startDate = validateCheckInDateString(state.startDate)
                            val endDate = validateCheckInDateString(state.endDate)
                            val startReminderTime = normalizedOptionalCheckInTime(state.startReminderTime)
                            val endReminderTime = normalizedOptionalCheckInTime(state.endReminderTime)
                            // Dates and reminder times are checked before any repository call, so
                            // input failing validation never reaches the repository.
                            validateTaskDateAndReminderOrder(
                                startDate = startDate,
                                endDate = endDate,
                                startReminderTime = startReminderTime,
                                endReminderTime = endReminderTime,
                            )
                            checkInRepository.createTask(
                                TiduanCreateCheckInTaskInput(
                                    teamId = teamId,
                                    projectId = projectId,
                                    projectVariantId = variantId,
                                    requiresMediaEvidence = state.requiresMediaEvidence,
                                    startDate = startDate,
                                    endDate = endDate,
                                    startReminderTime = startReminderTime,
                                    endReminderTime = endReminderTime,
                                    title = normalizedCheckInRemark(state.title),
                                    timezone = state.timezone,
                                    participantMode = state.participantMode,
                                    participantUserIds = state.orderedSelectedParticipantUserIds(),
                                ),
                            )
                        }

                        // Edits send no project or variant, because the update input has no such
                        // fields; they stay as the task was created.
                        TeamTaskFormMode.edit -> {
                            val taskId = state.taskId ?: throw IllegalArgumentException("任务信息无效，请稍后重试。")
                            val startDate = validateCheckInDateString(state.startDate)
                            val endDate = validateCheckInDateString(state.endDate)
                            val startReminderTime = normalizedOptionalCheckInTime(state.startReminderTime)
                            val endReminderTime = normalizedOptionalCheckInTime(state.endReminderTime)
                            validateTaskDateAndReminderOrder(
                                startDate = startDate,
                                endDate = endDate,
                                startReminderTime = startReminderTime,
                                endReminderTime = endReminderTime,
                            )
                            // Participant ids are sent only for include or exclude modes; see
                            // orderedSelectedParticipantUserIds.
                            checkInRepository.updateTask(
                                TiduanUpdateCheckInTaskInput(
                                    taskId = taskId,
                                    requiresMediaEvidence = state.requiresMediaEvidence,
                                    startDate = startDate,
                                    endDate = endDate,
                                    startReminderTime = startReminderTime,
                                    endReminderTime = endReminderTime,
                                    title = normalizedCheckInRemark(state.title),
                                    timezone = state.timezone,
                                    participantMode = state.participantMode,
                                    participantUserIds = state.orderedSelectedParticipantUserIds(),
                                ),
                            )
                        }
                    }
                }.onSuccess { task ->
                    mutableUiState.update {
                        // The completion carries the task returned by the repository, and the
                        // action comes from the snapshot's mode.
                        it.copy(
                            isSubmitting = false,
                            completion =
                                TeamTaskFormCompletion(
                                    action =
                                        if (state.mode == TeamTaskFormMode.create) {
                                            TeamTaskFormAction.created
                                        } else {
                                            TeamTaskFormAction.updated
                                        },
                                    task = task,
                                ),
                        )
                    }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    // Cancellation is rethrown above so that a replaced job ends quietly instead
                    // of showing an error. Any other failure clears the busy flag and shows a
                    // message.
                    mutableUiState.update {
                        it.copy(
                            isSubmitting = false,
                            errorMessage = error.userFacingMessage(),
                        )
                    }
                }
            }
    }

    /**
     * Needs a task id and canDelete, and does nothing while isMutating is true, so repeated taps
     * during a running submit or delete are ignored.
     */
    fun deleteTask() {
        val state = mutableUiState.value
        val taskId = state.taskId
        if (taskId == null || !state.canDelete || state.isMutating) return
        mutationJob?.cancel()
        mutableUiState.update { it.copy(isDeleting = true, errorMessage = null) }
        mutationJob =
            viewModelScope.launch {
                // The task returned by deleteTask becomes the completion's task.
                runCatching { checkInRepository.deleteTask(taskId) }
                    .onSuccess { task ->
                        mutableUiState.update {
                            it.copy(
                                isDeleting = false,
                                completion = TeamTaskFormCompletion(TeamTaskFormAction.deleted, task),
                            )
                        }
                    }.onFailure { error ->
                        if (error is CancellationException) throw error
                        // On failure the form stays open with the error shown, and deleteTask can
                        // be called again.
                        mutableUiState.update {
                            it.copy(
                                isDeleting = false,
                                errorMessage = error.userFacingMessage(),
                            )
                        }
                    }
            }
    }

    /**
     * Clears the selection and options before fetching, so a retry never leaves a selected id
     * pointing at an option that was removed.
     */
    private fun loadProjects() {
        projectLoadJob?.cancel()
        mutableUiState.update {
            it.copy(
                selectedProjectId = null,
                selectedProjectName = null,
                selectedVariantId = null,
                selectedVariantName = null,
                projectOptions = emptyList(),
                isLoadingProjects = true,
                errorMessage = null,
            )
        }
        projectLoadJob =
            viewModelScope.launch {
                runCatching {
                    // Only the projects kept by activeSelectableProjects are offered.
                    exerciseProjectRepository.userExerciseProjects().activeSelectableProjects()
                }.onSuccess { projects ->
                    val projectOptions =
                        projects.map { project ->
                            TeamTaskFormProjectOption(
                                id = project.id,
                                name = project.name,
                                creatorType = project.creatorType,
                                iconAsset = project.iconPreset.iconAsset,
                                variants =
                                    project.variants.map { variant ->
                                        TeamTaskFormVariantOption(
                                            id = variant.id,
                                            name = variant.name,
                                            isDefault = variant.isDefault,
                                            unitCode = variant.unitCode,
                                            value = variant.value,
                                        )
                                    },
                            )
                        }
                    // Selection is cleared again when results arrive. An empty list disables
                    // project selection, keeps isInitialized false and shows a no-projects
                    // message; otherwise both flags become true.
                    mutableUiState.update {
                        it.copy(
                            selectedProjectId = null,
                            selectedProjectName = null,
                            selectedVariantId = null,
                            selectedVariantName = null,
                            projectOptions = projectOptions,
                            isLoadingProjects = false,
                            isProjectSelectionEnabled = projectOptions.isNotEmpty(),
                            isInitialized = projectOptions.isNotEmpty(),
                            errorMessage = if (projectOptions.isEmpty()) "暂无可用项目，请稍后重试。" else null,
                        )
                    }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    // On failure the options stay empty and the selection cleared;
                    // retryProjectLoad starts a fresh load.
                    mutableUiState.update {
                        it.copy(
                            isLoadingProjects = false,
                            errorMessage = error.userFacingMessage(),
                        )
                    }
                }
            }
    }

    /**
     * Read-only view of the form state for the screen to collect.
     */
    val uiState: StateFlow<TeamTaskFormUiState> = mutableUiState.asStateFlow()

    /**
     * Returns ids only in include and exclude modes; in other modes it returns an empty list, even
     * if members were toggled while another mode was active. Team member order is passed as
     * orderedUserIds.
     */
    private fun TeamTaskFormUiState.orderedSelectedParticipantUserIds(): List<String> {
        if (
            participantMode != TiduanCheckInParticipantMode.include &&
            participantMode != TiduanCheckInParticipantMode.exclude
        ) {
            return emptyList()
        }
        return participantIdsForCheckInSubmit(
            mode = participantMode,
            selectedUserIds = selectedParticipantUserIds,
            orderedUserIds = memberOptions.map { it.userId },
        )
    }

    /**
     * Builds the mode list in display order. A class team gets all, class students, class female
     * students, class male students, include and exclude; any other team type gets all, include
     * and exclude.
     */
    private fun TeamType.availableParticipantModes(): List<TiduanCheckInParticipantMode> =
        buildList {
            add(TiduanCheckInParticipantMode.all)
            if (this@availableParticipantModes == TeamType.class_) {
                add(TiduanCheckInParticipantMode.class_students)
                add(TiduanCheckInParticipantMode.class_female_students)
                add(TiduanCheckInParticipantMode.class_male_students)
            }
            add(TiduanCheckInParticipantMode.include)
            add(TiduanCheckInParticipantMode.exclude)
        }

    /**
     * The name is the trimmed team display name if non-empty, else the trimmed user name, else the
     * user id. Non-null role and class-role texts are joined with " · ", so a member with neither
     * gets an empty detail line.
     */
    private fun TeamMemberView.asFormMemberOption(): TeamTaskFormMemberOption =
        TeamTaskFormMemberOption(
            userId = user.id,
            displayName = displayName?.trim()?.takeIf(String::isNotEmpty) ?: user.name.trim().ifEmpty { user.id },
            avatarUrl = user.avatarUrl,
            detailText = listOfNotNull(roleDisplayText(), classRoleDisplayText()).joinToString(" · "),
        )

    /**
     * A null or blank exception message falls back to the generic retry message.
     */
    private fun Throwable.userFacingMessage(): String = message?.takeIf(String::isNotBlank) ?: defaultErrorMessage

    companion object {
        /**
         * Generic retry prompt used when an error carries no usable message.
         */
        private const val defaultErrorMessage = "请稍后重试。"
    }
}
