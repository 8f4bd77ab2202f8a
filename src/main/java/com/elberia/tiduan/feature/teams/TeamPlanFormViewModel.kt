/*
 * Runs the form for creating or editing a team's check-in plan, keeping every editable field in
 * one immutable TeamPlanFormUiState that the screen reads through uiState. Each initialize call
 * replaces the whole state and, in create mode only, starts loading exercise projects. The update
 * and toggle methods copy the state field by field. submit and deletePlan check the snapshot, mark
 * the state busy and call the check-in repository in the view-model scope. A result ends up in
 * completion and a failure ends up in errorMessage, and the screen clears them with
 * consumeCompletion and clearError.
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
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanPeriod
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanStatus
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanView
import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository
import com.elberia.tiduan.core.tiduan.TiduanCreateCheckInPlanInput
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectRepository
import com.elberia.tiduan.core.tiduan.TiduanUpdateCheckInPlanInput
import com.elberia.tiduan.core.tiduan.activeSelectableProjects
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Project loading and create, update or delete calls run as two separate jobs, so one can be
 * cancelled or restarted without stopping the other.
 */
class TeamPlanFormViewModel @Inject constructor(
    private val checkInRepository: TiduanCheckInRepository,
    private val exerciseProjectRepository: TiduanExerciseProjectRepository,
) : ViewModel() {
    /**
     * This is the only writable copy of the form. Every change goes through value or update, so
     * readers of uiState always see a complete state.
     */
    private val mutableUiState = MutableStateFlow(TeamPlanFormUiState())
    /**
     * This job is replaced each time loadProjects runs and is cancelled by both initializers, so a
     * slow load from an earlier session is stopped.
     */
    private var projectLoadJob: Job? = null
    /**
     * Submit and delete share this job. Starting either one cancels whatever mutation is still
     * running.
     */
    private var mutationJob: Job? = null
    val uiState: StateFlow<TeamPlanFormUiState> = mutableUiState.asStateFlow()

    /**
     * Resets the form to create defaults for the given team. The default end date comes from
     * shanghaiLocalDateString with offsetDays = 7, and the reminders start at 10:30 and 19:00.
     */
    fun initializeForCreate(team: TeamView) {
        // Both jobs are cancelled before the state is replaced, so nothing from an earlier team or
        // plan keeps running into the new session.
        projectLoadJob?.cancel()
        mutationJob?.cancel()
        // Class teams get six modes and other teams get four, so the default participant mode
        // picked below is always one of this list.
        val modes = availableParticipantModes(team.teamType)
        mutableUiState.value =
            TeamPlanFormUiState(
                mode = TeamPlanFormMode.create,
                sessionKey = "create:${team.id}",
                teamId = team.id,
                teamName = team.name,
                activeWeekdays = setOf(1, 2, 3, 4, 5, 6, 7),
                endDate = shanghaiLocalDateString(offsetDays = 7),
                startReminderTime = "10:30",
                endReminderTime = "19:00",
                participantMode =
                    if (team.teamType == TeamType.class_) {
                        TiduanCheckInParticipantMode.class_students
                    } else {
                        TiduanCheckInParticipantMode.all
                    },
                availableParticipantModes = modes,
                memberOptions = team.displayMembers().map { it.toFormMemberOption() },
                timezone = "Asia/Shanghai",
                isInitialized = true,
                isLoadingProjects = true,
            )
        // Create mode starts its project list empty, and this call fills it. isLoadingProjects is
        // already true above, so the screen can show the loading state from its first frame.
        loadProjects()
    }

    /**
     * Fills the form from an existing plan. Projects are not loaded here and
     * isProjectSelectionEnabled is false, so the project and variant stay as the plan has them,
     * and period changes are also blocked in selectPeriod.
     */
    fun initializeForEdit(
        canDelete: Boolean,
        plan: TiduanCheckInPlanView,
        team: TeamView,
    ) {
        projectLoadJob?.cancel()
        mutationJob?.cancel()
        // endDate takes the larger of the plan's end date and shanghaiLocalDateString(0) by plain
        // string order. A class-only participant mode is kept only for class teams; any other team
        // falls back to all.
        mutableUiState.value =
            TeamPlanFormUiState(
                mode = TeamPlanFormMode.edit,
                sessionKey = "edit:${plan.id}",
                teamId = team.id,
                teamName = team.name,
                planId = plan.id,
                name = plan.name,
                selectedProjectId = plan.project.id,
                selectedProjectName = plan.project.name,
                selectedVariantId = plan.projectVariant.id,
                selectedVariantName = plan.projectVariant.name,
                period = plan.period,
                activeWeekdays = plan.activeWeekdays.toSet(),
                endDate = maxOf(plan.endDate, shanghaiLocalDateString(0)),
                startReminderTime = plan.startReminderTime.orEmpty(),
                endReminderTime = plan.endReminderTime.orEmpty(),
                requiresMediaEvidence = plan.requiresMediaEvidence,
                status = plan.status,
                participantMode =
                    plan.participantMode
                        .takeIf { !it.isClassAutomaticParticipantMode || team.teamType == TeamType.class_ }
                        ?: TiduanCheckInParticipantMode.all,
                availableParticipantModes = availableParticipantModes(team.teamType),
                memberOptions = team.displayMembers().map { it.toFormMemberOption() },
                selectedParticipantUserIds = plan.participantUserIds.toSet(),
                timezone = plan.timezone,
                isInitialized = true,
                canDelete = canDelete,
                isProjectSelectionEnabled = false,
            )
    }

    /**
     * Retries only in create mode with a team set, because edit mode never loads projects.
     */
    fun retryProjectLoad() {
        val current = mutableUiState.value
        if (current.mode == TeamPlanFormMode.create && current.teamId != null) {
            loadProjects()
        }
    }

    fun updateName(value: String) {
        mutableUiState.update { it.copy(name = value) }
    }

    fun updateEndDate(value: String) {
        mutableUiState.update { it.copy(endDate = value) }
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
     * Turns the switch state into a plan status: true gives active and false gives inactive.
     */
    fun setActive(value: Boolean) {
        mutableUiState.update {
            it.copy(
                status = if (value) TiduanCheckInPlanStatus.active else TiduanCheckInPlanStatus.inactive,
            )
        }
    }

    /**
     * Changes the period only in create mode; in edit mode the state is returned unchanged.
     */
    fun selectPeriod(period: TiduanCheckInPlanPeriod) {
        mutableUiState.update { current ->
            if (current.mode == TeamPlanFormMode.edit) {
                current
            } else {
                current.copy(
                    period = period,
                    activeWeekdays = if (period == TiduanCheckInPlanPeriod.daily) current.activeWeekdays.ifEmpty { setOf(1, 2, 3, 4, 5, 6, 7) } else emptySet(),
                )
            }
        }
    }

    /**
     * Flips one weekday in or out of the set, but only for daily plans.
     */
    fun toggleWeekday(weekday: Int) {
        // Values outside 1 to 7 are dropped before the state is touched, so the set only ever
        // holds real weekday numbers.
        if (weekday !in 1..7) return
        mutableUiState.update { current ->
            if (current.period != TiduanCheckInPlanPeriod.daily) return@update current
            val next = current.activeWeekdays.toMutableSet()
            // add returns false when the day is already there, and then the day is removed. For
            // example, {1,2} with 2 gives {1}, and {1,2} with 3 gives {1,2,3}.
            if (!next.add(weekday)) {
                next.remove(weekday)
            }
            current.copy(activeWeekdays = next)
        }
    }

    /**
     * Ignores a mode that the current team type does not offer, so a non-class team can never pick
     * one of the class modes.
     */
    fun selectParticipantMode(mode: TiduanCheckInParticipantMode) {
        val current = mutableUiState.value
        if (mode !in current.availableParticipantModes) return
        mutableUiState.update { it.copy(participantMode = mode) }
    }

    /**
     * Toggles a member in the selected set using the same add-or-remove rule as toggleWeekday.
     */
    fun toggleParticipant(userId: String) {
        val cleanId = userId.trim()
        // The id is trimmed first, so " u1 " and "u1" count as the same member. A blank id does
        // nothing.
        if (cleanId.isEmpty()) return
        mutableUiState.update { current ->
            val next = current.selectedParticipantUserIds.toMutableSet()
            if (!next.add(cleanId)) {
                next.remove(cleanId)
            }
            current.copy(selectedParticipantUserIds = next)
        }
    }

    /**
     * Looks the project up in the loaded options and selects its default variant. An id that is
     * not in the list leaves the state as it was.
     */
    fun selectProject(projectId: String) {
        val cleanId = projectId.trim()
        if (cleanId.isEmpty()) return
        mutableUiState.update { current ->
            val project = current.projectOptions.firstOrNull { option -> option.id == cleanId } ?: return@update current
            // If defaultVariant returns null, the variant id and name are cleared, so an old
            // variant is never left paired with a new project.
            val variant = project.defaultVariant()
            current.copy(
                selectedProjectId = project.id,
                selectedProjectName = project.name,
                selectedVariantId = variant?.id,
                selectedVariantName = variant?.name,
            )
        }
    }

    /**
     * The variant must belong to selectedProject as TeamPlanFormUiState works it out. If no
     * project is selected, or the id does not match, nothing changes.
     */
    fun selectVariant(variantId: String) {
        val cleanId = variantId.trim()
        if (cleanId.isEmpty()) return
        mutableUiState.update { current ->
            val variant =
                current.selectedProject?.variants?.firstOrNull { option -> option.id == cleanId }
                    ?: return@update current
            current.copy(
                selectedVariantId = variant.id,
                selectedVariantName = variant.name,
            )
        }
    }

    /**
     * Lets the screen dismiss an error once it has shown it.
     */
    fun clearError() {
        mutableUiState.update { it.copy(errorMessage = null) }
    }

    /**
     * The screen calls this after handling a completion, so the same result is not handled again.
     */
    fun consumeCompletion() {
        mutableUiState.update { it.copy(completion = null) }
    }

    /**
     * Checks the current snapshot, then creates or updates the plan in the background. Any error
     * thrown by require or by the validators becomes the error message shown to the user.
     */
    fun submit() {
        val current = mutableUiState.value
        // canSubmit is worked out from the state itself. The teamId check also makes the teamId
        // passed below a non-null value.
        if (!current.canSubmit || current.teamId == null) return
        // A submit that is still running is cancelled, so only the newest request can set
        // completion.
        mutationJob?.cancel()
        mutableUiState.update { it.copy(isSubmitting = true, errorMessage = null) }
        mutationJob =
            viewModelScope.launch {
                // The launched block works on the captured snapshot, so edits made while it runs
                // are not sent.
                runCatching {
                    when (current.mode) {
                        TeamPlanFormMode.create -> {
                            // Both ids use the same message, so a missing project and a missing
                            // variant look the same to the user.
                            val projectId = requireNotNull(current.selectedProjectId) { "请选择体锻项目。" }
                            val variantId = requireNotNull(current.selectedVariantId) { "请选择体锻项目。" }
                            // A daily plan needs at least one weekday. Other periods send an empty
                            // weekday list anyway, because sortedActiveWeekdays returns nothing
                            // for them.
                            require(current.period != TiduanCheckInPlanPeriod.daily || current.activeWeekdays.isNotEmpty()) {
                                "每天计划至少选择一个星期。"
                            }
                            // The date is checked first and then compared with
                            // shanghaiLocalDateString(0). The two reminder times are normalized
                            // before validatePlanReminderOrder checks their order for this period.
                            val endDate = validateCheckInDateString(current.endDate)
                            validatePlanEndDate(endDate, shanghaiLocalDateString(0))
                            val startReminderTime = normalizedOptionalCheckInTime(current.startReminderTime)
                            val endReminderTime = normalizedOptionalCheckInTime(current.endReminderTime)
                            validatePlanReminderOrder(current.period, startReminderTime, endReminderTime)
                            checkInRepository.createPlan(
                                TiduanCreateCheckInPlanInput(
                                    activeWeekdays = current.sortedActiveWeekdays(),
                                    endDate = endDate,
                                    endReminderTime = endReminderTime,
                                    name = normalizedCheckInRemark(current.name),
                                    participantMode = current.participantMode,
                                    participantUserIds = current.orderedSelectedParticipantUserIds(),
                                    period = current.period,
                                    projectId = projectId,
                                    projectVariantId = variantId,
                                    requiresMediaEvidence = current.requiresMediaEvidence,
                                    startReminderTime = startReminderTime,
                                    status = current.status,
                                    teamId = current.teamId,
                                    timezone = current.timezone,
                                ),
                            )
                        }
                        // Edit repeats the create checks but sends planId instead of the project
                        // and variant, since those cannot change here.
                        TeamPlanFormMode.edit -> {
                            val planId = requireNotNull(current.planId) { "计划信息无效，请稍后重试。" }
                            require(current.period != TiduanCheckInPlanPeriod.daily || current.activeWeekdays.isNotEmpty()) {
                                "每天计划至少选择一个星期。"
                            }
                            val endDate = validateCheckInDateString(current.endDate)
                            validatePlanEndDate(endDate, shanghaiLocalDateString(0))
                            val startReminderTime = normalizedOptionalCheckInTime(current.startReminderTime)
                            val endReminderTime = normalizedOptionalCheckInTime(current.endReminderTime)
                            validatePlanReminderOrder(current.period, startReminderTime, endReminderTime)
                            checkInRepository.updatePlan(
                                TiduanUpdateCheckInPlanInput(
                                    activeWeekdays = current.sortedActiveWeekdays(),
                                    endDate = endDate,
                                    endReminderTime = endReminderTime,
                                    name = normalizedCheckInRemark(current.name),
                                    participantMode = current.participantMode,
                                    participantUserIds = current.orderedSelectedParticipantUserIds(),
                                    period = current.period,
                                    planId = planId,
                                    requiresMediaEvidence = current.requiresMediaEvidence,
                                    startReminderTime = startReminderTime,
                                    status = current.status,
                                    teamId = current.teamId,
                                    timezone = current.timezone,
                                ),
                            )
                        }
                    }
                }.onSuccess { plan ->
                    mutableUiState.update {
                        it.copy(
                            isSubmitting = false,
                            completion =
                                TeamPlanFormCompletion(
                                    action = if (current.mode == TeamPlanFormMode.create) TeamPlanFormAction.created else TeamPlanFormAction.updated,
                                    plan = plan,
                                ),
                        )
                    }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    // Any failure other than cancellation clears the busy flag and keeps the form
                    // as it is, so the user can fix it and submit again.
                    mutableUiState.update {
                        it.copy(isSubmitting = false, errorMessage = error.userFacingMessage())
                    }
                }
            }
    }

    /**
     * Deletes the plan being edited. The flag is passed through to the repository together with
     * the plan id.
     */
    fun deletePlan(deleteGeneratedTasks: Boolean) {
        val current = mutableUiState.value
        // Create mode has no planId, so deleting there does nothing.
        val planId = current.planId ?: return
        // Nothing happens while a submit or another delete is running. isMutating is worked out
        // from the state.
        if (!current.canDelete || current.isMutating) return
        mutationJob?.cancel()
        mutableUiState.update { it.copy(isDeleting = true, errorMessage = null) }
        mutationJob =
            viewModelScope.launch {
                runCatching {
                    // Only the plan part of the repository result is kept for the completion.
                    checkInRepository.deletePlan(planId, deleteGeneratedTasks).plan
                }.onSuccess { plan ->
                    mutableUiState.update {
                        it.copy(
                            isDeleting = false,
                            completion = TeamPlanFormCompletion(action = TeamPlanFormAction.deleted, plan = plan),
                        )
                    }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    mutableUiState.update {
                        it.copy(isDeleting = false, errorMessage = error.userFacingMessage())
                    }
                }
            }
    }

    /**
     * Reloads the selectable projects and always clears the current project and variant selection.
     */
    private fun loadProjects() {
        projectLoadJob?.cancel()
        // The options and selection are cleared before the request, so while loading the screen
        // cannot show stale projects or send a project that is no longer listed.
        mutableUiState.update {
            it.copy(
                isLoadingProjects = true,
                errorMessage = null,
                projectOptions = emptyList(),
                selectedProjectId = null,
                selectedProjectName = null,
                selectedVariantId = null,
                selectedVariantName = null,
            )
        }
        // The list from the repository is first filtered by activeSelectableProjects and then
        // mapped into option objects. Variants keep their order and their isDefault flag, which
        // defaultVariant uses.
        projectLoadJob =
            viewModelScope.launch {
                runCatching {
                    exerciseProjectRepository.userExerciseProjects()
                        .activeSelectableProjects()
                        .map { project ->
                            TeamTaskFormProjectOption(
                                creatorType = project.creatorType,
                                iconAsset = project.iconPreset.iconAsset,
                                id = project.id,
                                name = project.name,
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
                }.onSuccess { options ->
                    mutableUiState.update {
                        // An empty result turns project selection off and sets a fixed error
                        // message, so the form cannot be submitted without a project. A non-empty
                        // result turns selection on.
                        it.copy(
                            isLoadingProjects = false,
                            projectOptions = options,
                            selectedProjectId = null,
                            selectedProjectName = null,
                            selectedVariantId = null,
                            selectedVariantName = null,
                            isProjectSelectionEnabled = options.isNotEmpty(),
                            errorMessage = if (options.isEmpty()) "暂无可用项目，请稍后重试。" else null,
                        )
                    }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    // If the load fails, the current options and the enabled flag stay as they
                    // were, and retryProjectLoad can start a new attempt.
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
     * Builds the modes in display order: all, then the three class modes for class teams only,
     * then include and exclude. A class team gets six modes and any other team gets four.
     */
    private fun availableParticipantModes(teamType: TeamType): List<TiduanCheckInParticipantMode> {
        return buildList {
            add(TiduanCheckInParticipantMode.all)
            if (teamType == TeamType.class_) {
                add(TiduanCheckInParticipantMode.class_students)
                add(TiduanCheckInParticipantMode.class_female_students)
                add(TiduanCheckInParticipantMode.class_male_students)
            }
            add(TiduanCheckInParticipantMode.include)
            add(TiduanCheckInParticipantMode.exclude)
        }
    }

    /**
     * Only include and exclude send user ids. Every other mode sends an empty list, even if
     * members were selected earlier.
     */
    private fun TeamPlanFormUiState.orderedSelectedParticipantUserIds(): List<String> {
        if (participantMode != TiduanCheckInParticipantMode.include && participantMode != TiduanCheckInParticipantMode.exclude) {
            return emptyList()
        }
        // Passes the member list order as well as the selected set, so the ids go out in the order
        // the members are shown rather than in set order.
        return participantIdsForCheckInSubmit(
            mode = participantMode,
            selectedUserIds = selectedParticipantUserIds,
            orderedUserIds = memberOptions.map { it.userId },
        )
    }

    /**
     * Sorts the weekdays for daily plans, so {7,1,3} becomes [1,3,7]. Any other period returns an
     * empty list.
     */
    private fun TeamPlanFormUiState.sortedActiveWeekdays(): List<Int> {
        if (period != TiduanCheckInPlanPeriod.daily) return emptyList()
        return activeWeekdays.sorted()
    }

    /**
     * A null or blank message falls back to the default, so an exception with message "  " shows
     * DefaultErrorMessage.
     */
    private fun Throwable.userFacingMessage(): String = message?.takeIf { it.isNotBlank() } ?: DefaultErrorMessage

    /**
     * Turns a team member into a selectable participant row for the form.
     */
    private fun TeamMemberView.toFormMemberOption(): TeamTaskFormMemberOption {
        // The display name is the trimmed displayName, or else the trimmed user name, or else the
        // user id. The two role texts are joined with " · ", and if both are null the detail text
        // is empty.
        return TeamTaskFormMemberOption(
            userId = user.id,
            avatarUrl = user.avatarUrl,
            displayName = displayName?.trim()?.takeIf { it.isNotEmpty() } ?: user.name.trim().takeIf { it.isNotEmpty() } ?: user.id,
            detailText = listOfNotNull(roleDisplayText(), classRoleDisplayText()).joinToString(" · "),
        )
    }

    companion object {
        /**
         * Used whenever an exception has no usable message.
         */
        private const val DefaultErrorMessage = "请稍后重试。"
    }
}
