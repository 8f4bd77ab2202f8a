/*
 * Renders the create-or-edit form for a team task: every field value is read from the uiState of
 * TeamTaskFormViewModel, and every edit is forwarded to a view-model method. The only local state
 * is which dialogs and menus are open. The mode's sessionKey both triggers view-model
 * initialization and keys that local state, so a new session starts with all dialogs closed. A
 * finished request surfaces as state.completion, which is handed to onCompleted and then consumed.
 * ProjectSelector and CheckInParticipantRows are stateless sections that take the state plus
 * callbacks, and labelRes maps each participant mode to its display string.
 */
package com.elberia.tiduan.feature.teams

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanActionButtonVariant
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanConfirmationDialog
import com.elberia.tiduan.core.design.TiduanDetailActionButton
import com.elberia.tiduan.core.design.TiduanEdgeToEdgeScaffold
import com.elberia.tiduan.core.design.TiduanErrorCard
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.design.TiduanSwitch
import com.elberia.tiduan.core.design.TiduanTopNavigationBar
import com.elberia.tiduan.core.tiduan.TiduanCheckInParticipantMode
import com.elberia.tiduan.feature.profile.ProfileRemoteAvatar

/**
 * The creation-mode selector appears only when the caller supplies both creationMode and
 * onCreationModeChange. The view model defaults to the Hilt-provided instance scoped to the
 * current owner.
 */
@Composable
internal fun TeamTaskFormScreen(
    mode: TeamTaskFormScreenMode,
    onBack: () -> Unit,
    onCompleted: (TeamTaskFormCompletion) -> Unit,
    modifier: Modifier = Modifier,
    creationMode: TeamCheckInCreationMode? = null,
    onCreationModeChange: ((TeamCheckInCreationMode) -> Unit)? = null,
    viewModel: TeamTaskFormViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Keying rememberSaveable on sessionKey keeps these flags across configuration changes but
    // resets them to their defaults whenever a different session key arrives, so a dialog left
    // open in one session does not reappear in the next.
    var isProjectDialogPresented by rememberSaveable(mode.sessionKey) { mutableStateOf(false) }
    var participantModeMenuExpanded by rememberSaveable(mode.sessionKey) { mutableStateOf(false) }
    var deleteConfirmVisible by rememberSaveable(mode.sessionKey) { mutableStateOf(false) }
    var dateDialogField by rememberSaveable(mode.sessionKey) { mutableStateOf<TaskDateField?>(null) }
    var reminderDialogField by rememberSaveable(mode.sessionKey) { mutableStateOf<ReminderField?>(null) }

    // The effect is keyed on sessionKey alone, so the view model is initialized once per session;
    // later recompositions with new uiState do not re-run it and so cannot overwrite in-progress
    // edits. Edit mode also forwards canDelete from the mode.
    LaunchedEffect(mode.sessionKey) {
        when (mode) {
            is TeamTaskFormScreenMode.Create -> viewModel.initializeForCreate(mode.team)
            is TeamTaskFormScreenMode.Edit -> viewModel.initializeForEdit(
                mode.team,
                mode.task,
                mode.canDelete
            )
        }
    }

    // The effect re-runs each time the completion value changes and exits early on null.
    // onCompleted is called before consumeCompletion, so the caller receives the result before the
    // view model is told it was handled.
    LaunchedEffect(state.completion) {
        val completion = state.completion ?: return@LaunchedEffect
        onCompleted(completion)
        viewModel.consumeCompletion()
    }

    // Block back navigation while a request is in flight.
    BackHandler(enabled = state.isMutating) {}

    // Confirming hides the dialog first and then starts deleteTask. Dismissal is ignored while a
    // mutation is running, and both buttons are disabled then too, so the dialog cannot be closed
    // mid-request.
    if (deleteConfirmVisible) {
        TiduanConfirmationDialog(
            title = stringResource(R.string.team_tasks_delete_confirm_title),
            message = stringResource(R.string.team_tasks_delete_confirm_message),
            confirmText = stringResource(R.string.team_tasks_delete),
            onConfirm = {
                deleteConfirmVisible = false
                viewModel.deleteTask()
            },
            onDismiss = {
                if (!state.isMutating) {
                    deleteConfirmVisible = false
                }
            },
            cancelText = stringResource(R.string.team_info_cancel),
            confirmEnabled = !state.isMutating,
            dismissEnabled = !state.isMutating,
            confirmVariant = TiduanActionButtonVariant.Destructive
        )
    }

    // One dialog serves both dates: the same field value picks the title, the current value and
    // which view-model setter receives the selection. Dismissing only clears dateDialogField and
    // leaves the date unchanged.
    dateDialogField?.let { field ->
        val title = when (field) {
            TaskDateField.Start -> stringResource(R.string.team_tasks_form_start_date_label)
            TaskDateField.End -> stringResource(R.string.team_tasks_form_end_date_label)
        }
        val current = when (field) {
            TaskDateField.Start -> state.startDate
            TaskDateField.End -> state.endDate
        }
        CheckInFormDateDialog(
            title = title,
            currentValue = current,
            onDismiss = { dateDialogField = null },
            onSelect = { date ->
                when (field) {
                    TaskDateField.Start -> viewModel.updateStartDate(date)
                    TaskDateField.End -> viewModel.updateEndDate(date)
                }
                dateDialogField = null
            }
        )
    }

    // The reminder dialog follows the same pattern as the date dialog. Each field also supplies a
    // fixed initialTimeValue ("10:30" for Start, "19:00" for End), which is passed alongside the
    // stored current value.
    reminderDialogField?.let { field ->
        val title = when (field) {
            ReminderField.Start -> stringResource(R.string.team_tasks_form_start_reminder_label)
            ReminderField.End -> stringResource(R.string.team_tasks_form_end_reminder_label)
        }
        val current = when (field) {
            ReminderField.Start -> state.startReminderTime
            ReminderField.End -> state.endReminderTime
        }
        val fallback = when (field) {
            ReminderField.Start -> "10:30"
            ReminderField.End -> "19:00"
        }
        CheckInReminderTimeDialog(
            title = title,
            currentValue = current,
            initialTimeValue = fallback,
            onDismiss = { reminderDialogField = null },
            onConfirm = { time ->
                when (field) {
                    ReminderField.Start -> viewModel.updateStartReminderTime(time)
                    ReminderField.End -> viewModel.updateEndReminderTime(time)
                }
                reminderDialogField = null
            }
        )
    }

    // The Cancel button is disabled while state.isMutating is true, which together with the
    // BackHandler above keeps the user on the screen during a request. Submit is gated only by
    // state.canSubmit.
    TiduanEdgeToEdgeScaffold(
        modifier = modifier,
        topBar = {
            TiduanTopNavigationBar(
                title = stringResource(
                    if (mode is TeamTaskFormScreenMode.Create) {
                        R.string.team_tasks_form_create_title
                    } else {
                        R.string.team_tasks_form_edit_title
                    }
                ),
                navigationIcon = {
                    TextButton(
                        onClick = onBack,
                        enabled = !state.isMutating
                    ) {
                        Text(text = stringResource(R.string.team_info_cancel))
                    }
                },
                actions = {
                    TextButton(
                        onClick = { viewModel.submit() },
                        enabled = state.canSubmit
                    ) {
                        Text(
                            text = when {
                                // isSubmitting is checked first, so the saving label replaces both
                                // the edit and the create label while a submit runs.
                                state.isSubmitting -> stringResource(R.string.team_check_in_form_saving)
                                mode is TeamTaskFormScreenMode.Edit ->
                                    stringResource(R.string.team_check_in_form_save)

                                else -> stringResource(R.string.team_check_in_form_create)
                            }
                        )
                    }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(innerPadding)
                .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The error card shows whenever errorMessage is non-null, and its action calls
            // clearError. The same message also drives the retry button in ProjectSelector.
            state.errorMessage?.let { message ->
                TiduanErrorCard(
                    message = message,
                    modifier = Modifier.fillMaxWidth(),
                    actionText = stringResource(R.string.team_info_error_dismiss),
                    onAction = { viewModel.clearError() }
                )
            }

            // If either argument is null, the selector is omitted entirely rather than shown
            // disabled.
            if (creationMode != null && onCreationModeChange != null) {
                CheckInCreationModeSelector(
                    creationMode = creationMode,
                    onCreationModeChange = onCreationModeChange
                )
            }

            TiduanCard(
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A confirmed pick closes the dialog and then calls selectProject before
                    // selectVariant, so both ids reach the view model from a single confirm.
                    ProjectSelector(
                        state = state,
                        isProjectDialogPresented = isProjectDialogPresented,
                        onDismissProjectDialog = { isProjectDialogPresented = false },
                        onOpenProjectDialog = { isProjectDialogPresented = true },
                        onRetry = { viewModel.retryProjectLoad() },
                        onSelectProjectVariant = { projectId, variantId ->
                            isProjectDialogPresented = false
                            viewModel.selectProject(projectId)
                            viewModel.selectVariant(variantId)
                        }
                    )
                    CheckInParticipantRows(
                        state = state,
                        participantModeMenuExpanded = participantModeMenuExpanded,
                        onDismissParticipantModeMenu = { participantModeMenuExpanded = false },
                        onExpandParticipantModeMenu = { participantModeMenuExpanded = true },
                        onSelectParticipantMode = {
                            participantModeMenuExpanded = false
                            viewModel.selectParticipantMode(it)
                        },
                        onToggleParticipant = { viewModel.toggleParticipant(it) }
                    )
                    // The switch reflects requiresMediaEvidence and is locked while a mutation is
                    // running.
                    CheckInFormSwitchRow(
                        label = stringResource(R.string.team_tasks_form_media_evidence_label),
                        checked = state.requiresMediaEvidence,
                        onCheckedChange = { viewModel.setRequiresMediaEvidence(it) },
                        enabled = !state.isMutating
                    )
                    // The field is fully controlled: each keystroke goes through updateTitle, and
                    // the displayed text is whatever the view model then puts into state.title.
                    OutlinedTextField(
                        value = state.title,
                        onValueChange = viewModel::updateTitle,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.isMutating,
                        label = { Text(text = "任务标题") },
                        singleLine = true
                    )
                }
            }

            TiduanCard(
                modifier = Modifier.fillMaxWidth()
            ) {
                // A click needs both canEditDateRange and no running mutation, but the chevron
                // depends only on canEditDateRange. During a request the chevron therefore stays
                // visible while the row ignores taps.
                CheckInFormValueRow(
                    label = stringResource(R.string.team_tasks_form_start_date_label),
                    value = state.startDate,
                    onClick = { dateDialogField = TaskDateField.Start },
                    enabled = state.canEditDateRange && !state.isMutating,
                    chevronVisible = state.canEditDateRange
                )
                CheckInFormValueRow(
                    label = stringResource(R.string.team_tasks_form_end_date_label),
                    value = state.endDate,
                    onClick = { dateDialogField = TaskDateField.End },
                    enabled = state.canEditDateRange && !state.isMutating,
                    chevronVisible = state.canEditDateRange
                )
                // Reminder rows are not gated by canEditDateRange. A null result from
                // checkInReminderMinuteString becomes an empty value through orEmpty, and the row
                // is given a placeholder for that case.
                CheckInFormValueRow(
                    label = stringResource(R.string.team_tasks_form_start_reminder_label),
                    value = checkInReminderMinuteString(state.startReminderTime).orEmpty(),
                    placeholder = "不通知",
                    onClick = { reminderDialogField = ReminderField.Start },
                    enabled = !state.isMutating,
                    chevronVisible = true
                )
                CheckInFormValueRow(
                    label = stringResource(R.string.team_tasks_form_end_reminder_label),
                    value = checkInReminderMinuteString(state.endReminderTime).orEmpty(),
                    placeholder = "不通知",
                    onClick = { reminderDialogField = ReminderField.End },
                    enabled = !state.isMutating,
                    chevronVisible = true
                )
            }

            (mode as? TeamTaskFormScreenMode.Edit)?.let { editMode ->
                TiduanCard(modifier = Modifier.fillMaxWidth()) {
                    // The publisher name comes from the task carried by the Edit mode, not from
                    // uiState, so it stays fixed however the form is edited.
                    CheckInFormValueRow(
                        label = stringResource(R.string.team_check_in_form_publisher_label),
                        value = editMode.task.creator.name
                    )
                    // The delete button appears only when state.canDelete is true, and it shows a
                    // loading indicator while isDeleting is set.
                    if (state.canDelete) {
                        TiduanDetailActionButton(
                            text = stringResource(R.string.team_tasks_delete),
                            onClick = { deleteConfirmVisible = true },
                            modifier = Modifier.fillMaxWidth(),
                            variant = TiduanActionButtonVariant.Destructive,
                            enabled = !state.isMutating,
                            isLoading = state.isDeleting
                        )
                    }
                }
            }
        }
    }
}

/**
 * In create mode this section shows a tappable project row, the selection dialog when requested,
 * and a retry button after a failed load. In any other mode it shows the selected title as a
 * disabled, read-only row.
 */
@androidx.compose.runtime.Composable
private fun ProjectSelector(
    state: TeamTaskFormUiState,
    isProjectDialogPresented: Boolean,
    onDismissProjectDialog: () -> Unit,
    onOpenProjectDialog: () -> Unit,
    onRetry: () -> Unit,
    onSelectProjectVariant: (String, String) -> Unit
) {
    // The branch follows state.mode from the view model, not the screen's mode argument.
    if (state.mode == TeamTaskFormMode.create) {
        CheckInFormValueRow(
            label = stringResource(R.string.team_tasks_form_project_label),
            value = state.selectedProjectVariantTitle.orEmpty(),
            placeholder = if (state.isLoadingProjects) {
                stringResource(R.string.team_tasks_form_loading_projects)
            } else {
                stringResource(R.string.team_tasks_form_project_placeholder)
            },
            onClick = onOpenProjectDialog,
            enabled = state.isProjectSelectionEnabled && !state.isMutating,
            chevronVisible = !state.isLoadingProjects
        )
        if (isProjectDialogPresented) {
            // The dialog opens preselected with the current project and variant ids and reports a
            // confirmed pair through onSelectProjectVariant.
            CheckInProjectSelectionDialog(
                projects = state.projectOptions,
                selectedProjectId = state.selectedProjectId,
                selectedVariantId = state.selectedVariantId,
                onDismiss = onDismissProjectDialog,
                onConfirm = onSelectProjectVariant
            )
        }
        // Retry is offered only when all three conditions hold: there are no options, nothing is
        // loading, and an error is set. A failed load that still left some options cached does not
        // show the button.
        if (state.projectOptions.isEmpty() && !state.isLoadingProjects && state.errorMessage != null) {
            TextButton(
                onClick = onRetry
            ) {
                Text(text = "重新加载方案")
            }
        }
    } else {
        CheckInFormValueRow(
            label = stringResource(R.string.team_tasks_form_project_label),
            value = state.selectedProjectVariantTitle.orEmpty(),
            enabled = false
        )
    }
}

/**
 * Draws the participant-mode picker row with its dropdown, then, only when
 * showsParticipantSelection is true, one toggle row per team member.
 */
@androidx.compose.runtime.Composable
private fun CheckInParticipantRows(
    state: TeamTaskFormUiState,
    participantModeMenuExpanded: Boolean,
    onDismissParticipantModeMenu: () -> Unit,
    onExpandParticipantModeMenu: () -> Unit,
    onSelectParticipantMode: (com.elberia.tiduan.core.tiduan.TiduanCheckInParticipantMode) -> Unit,
    onToggleParticipant: (String) -> Unit
) {
    Box(modifier = Modifier.fillMaxWidth()) {
        CheckInFormValueRow(
            label = stringResource(R.string.team_tasks_form_participants_title),
            value = stringResource(state.participantMode.labelRes()),
            onClick = onExpandParticipantModeMenu,
            enabled = !state.isMutating,
            chevronVisible = true
        )
        // Tiny anchor in the top-end corner so the menu opens at the row's trailing edge.
        Box(modifier = Modifier.align(Alignment.TopEnd).size(1.dp)) {
            // The menu lists availableParticipantModes in their given order and puts a check icon
            // on the entry equal to the current participantMode. Closing the menu after a pick is
            // done by the caller's onSelectParticipantMode.
            DropdownMenu(
                expanded = participantModeMenuExpanded,
                onDismissRequest = onDismissParticipantModeMenu
            ) {
                state.availableParticipantModes.forEach { mode ->
                    DropdownMenuItem(
                        text = { Text(text = stringResource(mode.labelRes())) },
                        onClick = { onSelectParticipantMode(mode) },
                        trailingIcon = if (mode == state.participantMode) {
                            { Icon(imageVector = Icons.Filled.Check, contentDescription = null) }
                        } else {
                            // A null trailingIcon leaves unselected entries without an icon slot.
                            null
                        }
                    )
                }
            }
        }
    }

    // checked is recomputed on each composition from membership in selectedParticipantUserIds, so
    // the switches always mirror the view model.
    if (state.showsParticipantSelection) {
        state.memberOptions.forEach { member ->
            val checked = member.userId in state.selectedParticipantUserIds
            // Tapping the row and flipping the switch both call onToggleParticipant with the same
            // userId, and both are disabled while a mutation is running.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !state.isMutating) {
                        onToggleParticipant(member.userId)
                    }
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The avatar's name is the first character of the trimmed display name; for
                // example, "  Ana" gives "A". A blank name falls back to the fixed character "队".
                ProfileRemoteAvatar(
                    url = member.avatarUrl,
                    name = member.displayName.trim().firstOrNull()?.toString() ?: "队",
                    size = 40
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        text = member.displayName,
                        color = TiduanSemanticColor.textPrimary,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // The secondary line is skipped for blank detail text, so such members show
                    // only their name.
                    if (member.detailText.isNotBlank()) {
                        Text(
                            text = member.detailText,
                            color = TiduanSemanticColor.textSecondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // onCheckedChange ignores the new boolean and only reports the userId; the view
                // model decides the resulting selection.
                TiduanSwitch(
                    checked = checked,
                    onCheckedChange = { onToggleParticipant(member.userId) },
                    enabled = !state.isMutating
                )
            }
        }
    }
}

/**
 * Maps each participant mode to its label resource. The when lists every mode, so adding a mode
 * requires a branch here.
 */
internal fun TiduanCheckInParticipantMode.labelRes(): Int {
    return when (this) {
        TiduanCheckInParticipantMode.all -> R.string.team_tasks_form_participant_mode_all
        TiduanCheckInParticipantMode.class_students ->
            R.string.team_tasks_form_participant_mode_class_students

        TiduanCheckInParticipantMode.class_female_students ->
            R.string.team_tasks_form_participant_mode_class_female_students

        TiduanCheckInParticipantMode.class_male_students ->
            R.string.team_tasks_form_participant_mode_class_male_students

        TiduanCheckInParticipantMode.include ->
            R.string.team_tasks_form_participant_mode_include

        TiduanCheckInParticipantMode.exclude ->
            R.string.team_tasks_form_participant_mode_exclude

        // An unknown mode reuses the label for all, so an unrecognized value appears to the user
        // as the all option.
        TiduanCheckInParticipantMode.unknown -> R.string.team_tasks_form_participant_mode_all
    }
}
