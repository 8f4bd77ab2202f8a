/*
 * Renders a create-or-edit form for a check-in plan from the view model's UI state and sends every
 * user edit back to the view model as a call. A launched effect keyed on the session key prepares
 * the view model for create or edit. Submit and delete run inside the view model and report back
 * through state.completion, which a second effect passes to onCompleted and then consumes. Dialog
 * visibility lives in local saveable flags keyed by the same session key. While state.isMutating
 * is set, system back is swallowed and almost every control is disabled.
 */
package com.elberia.tiduan.feature.teams

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanEdgeToEdgeScaffold
import com.elberia.tiduan.core.design.TiduanErrorCard
import com.elberia.tiduan.core.design.TiduanSelectablePill
import com.elberia.tiduan.core.design.TiduanTopNavigationBar
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanPeriod
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanStatus

/**
 * Weekday numbers run 1 for Monday through 7 for Sunday. That number is what toggleWeekday
 * receives and what is looked up in state.activeWeekdays, and the list order is the display order
 * of the pills.
 */
private val PlanFormWeekdays = listOf(
    WeekdayOption(1, R.string.team_plans_form_weekday_monday),
    WeekdayOption(2, R.string.team_plans_form_weekday_tuesday),
    WeekdayOption(3, R.string.team_plans_form_weekday_wednesday),
    WeekdayOption(4, R.string.team_plans_form_weekday_thursday),
    WeekdayOption(5, R.string.team_plans_form_weekday_friday),
    WeekdayOption(6, R.string.team_plans_form_weekday_saturday),
    WeekdayOption(7, R.string.team_plans_form_weekday_sunday),
)

/**
 * Create or edit a check-in plan: name, project and variant, period with weekdays, end date,
 * reminders, participants, media evidence, active state; edit mode can delete the plan and choose
 * whether its generated tasks go too.
 */
@Composable
internal fun TeamPlanFormScreen(
    mode: TeamPlanFormScreenMode,
    onBack: () -> Unit,
    onCompleted: (TeamPlanFormCompletion) -> Unit,
    modifier: Modifier = Modifier,
    creationMode: TeamCheckInCreationMode? = null,
    onCreationModeChange: ((TeamCheckInCreationMode) -> Unit)? = null,
    viewModel: TeamPlanFormViewModel = hiltViewModel(),
) {
    // Collection follows the lifecycle, so state updates are only read while the screen's
    // lifecycle is at least started.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Keying on mode.sessionKey discards the saved flag when the session key changes, so a dialog
    // that was open for one plan does not reappear for another. Within one key the flag survives
    // recreation.
    var isProjectDialogPresented by rememberSaveable(mode.sessionKey) { mutableStateOf(false) }
    var isEndDateDialogPresented by rememberSaveable(mode.sessionKey) { mutableStateOf(false) }
    // Null means no reminder dialog is open. Start or End picks which reminder time the single
    // shared dialog reads and writes.
    var reminderDialogField by rememberSaveable(mode.sessionKey) { mutableStateOf<PlanReminderField?>(null) }
    var deleteConfirmVisible by rememberSaveable(mode.sessionKey) { mutableStateOf(false) }

    // The effect restarts only when sessionKey changes, not on state changes, so the user's edits
    // never trigger a re-initialization. Edit mode also passes canDelete, which later gates the
    // delete button through state.canDelete.
    LaunchedEffect(mode.sessionKey) {
        when (mode) {
            is TeamPlanFormScreenMode.Create -> viewModel.initializeForCreate(mode.team)
            is TeamPlanFormScreenMode.Edit -> viewModel.initializeForEdit(mode.canDelete, mode.plan, mode.team)
        }
    }
    // Keyed on the completion value. consumeCompletion runs after onCompleted so the same
    // completion is not delivered again. When it is cleared, the key changes to null and the
    // effect returns at once.
    LaunchedEffect(state.completion) {
        val completion = state.completion ?: return@LaunchedEffect
        onCompleted(completion)
        viewModel.consumeCompletion()
    }
    // The empty handler is enabled only while mutating, so system back does nothing during a save
    // or delete. Otherwise back falls through to the outer handlers.
    BackHandler(enabled = state.isMutating) {}

    if (deleteConfirmVisible) {
        // Tapping outside or pressing back cannot close the dialog while a mutation is running.
        // The explicit buttons still close it.
        AlertDialog(
            onDismissRequest = { if (!state.isMutating) deleteConfirmVisible = false },
            title = { Text(stringResource(R.string.team_plans_delete)) },
            text = { Text(stringResource(R.string.team_plans_delete_generated_message)) },
            confirmButton = {
                Column {
                    // Both options hide the dialog before starting the delete and differ only in
                    // deleteGeneratedTasks. true removes the tasks the plan generated, and false
                    // keeps them.
                    TextButton(onClick = {
                        deleteConfirmVisible = false
                        viewModel.deletePlan(deleteGeneratedTasks = true)
                    }) { Text(stringResource(R.string.team_plans_delete_with_tasks)) }
                    TextButton(onClick = {
                        deleteConfirmVisible = false
                        viewModel.deletePlan(deleteGeneratedTasks = false)
                    }) { Text(stringResource(R.string.team_plans_delete_keep_tasks)) }
                }
            },
            dismissButton = { TextButton(onClick = { deleteConfirmVisible = false }, content = cancelButtonText) },
        )
    }
    if (isEndDateDialogPresented) {
        CheckInFormDateDialog(
            title = stringResource(R.string.team_tasks_form_end_date_label),
            currentValue = state.endDate,
            onDismiss = { isEndDateDialogPresented = false },
            onSelect = { date ->
                isEndDateDialogPresented = false
                viewModel.updateEndDate(date)
            },
        )
    }
    // The field decides the title, the current value and which default time is passed as
    // initialTimeValue. On confirm, the matching update runs first and then the dialog closes.
    reminderDialogField?.let { field ->
        CheckInReminderTimeDialog(
            title = stringResource(
                if (field == PlanReminderField.Start) R.string.team_tasks_form_start_reminder_label else R.string.team_tasks_form_end_reminder_label,
            ),
            currentValue = if (field == PlanReminderField.Start) state.startReminderTime else state.endReminderTime,
            initialTimeValue = if (field == PlanReminderField.Start) CheckInFormDefaultStartReminderTime else CheckInFormDefaultEndReminderTime,
            onDismiss = { reminderDialogField = null },
            onConfirm = { time ->
                if (field == PlanReminderField.Start) viewModel.updateStartReminderTime(time) else viewModel.updateEndReminderTime(time)
                reminderDialogField = null
            },
        )
    }
    // On confirm, the project is applied first and the variant second, both taken from the same
    // dialog result.
    if (isProjectDialogPresented) {
        CheckInProjectSelectionDialog(
            projects = state.projectOptions,
            selectedProjectId = state.selectedProjectId,
            selectedVariantId = state.selectedVariantId,
            onDismiss = { isProjectDialogPresented = false },
            onConfirm = { projectId, variantId ->
                isProjectDialogPresented = false
                viewModel.selectProject(projectId)
                viewModel.selectVariant(variantId)
            },
        )
    }

    // The title text and the submit label both depend on whether the mode is Create or Edit.
    TiduanEdgeToEdgeScaffold(
        modifier = modifier,
        topBar = {
            TiduanTopNavigationBar(
                title = if (mode is TeamPlanFormScreenMode.Create) "创建打卡计划" else "编辑打卡计划",
                navigationIcon = { TextButton(onClick = onBack, enabled = !state.isMutating, content = cancelButtonText) },
                actions = {
                    TextButton(onClick = viewModel::submit, enabled = state.canSubmit) {
                        Text(
                            text = when {
                                // While submitting, the saving label takes priority over the
                                // save/create label. Whether the button is enabled comes only from
                                // state.canSubmit.
                                state.isSubmitting -> stringResource(R.string.team_check_in_form_saving)
                                mode is TeamPlanFormScreenMode.Edit -> stringResource(R.string.team_check_in_form_save)
                                else -> stringResource(R.string.team_check_in_form_create)
                            },
                        )
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The error card's action calls clearError, which removes the card on the next state
            // update.
            state.errorMessage?.let { message ->
                TiduanErrorCard(
                    message = message,
                    actionText = stringResource(R.string.team_info_error_dismiss),
                    onAction = viewModel::clearError,
                )
            }
            // The mode selector is shown only when the caller supplies both the current mode and
            // its change callback.
            if (creationMode != null && onCreationModeChange != null) {
                CheckInCreationModeSelector(creationMode = creationMode, onCreationModeChange = onCreationModeChange)
            }
            TiduanCard(modifier = Modifier.fillMaxWidth()) {
                // The project row can be tapped only in create mode, with project selection
                // enabled and no mutation running. In edit mode it has no chevron and only shows
                // the chosen project and variant. While projects load, the placeholder switches to
                // the loading text.
                CheckInFormValueRow(
                    label = stringResource(R.string.team_tasks_form_project_label),
                    value = state.selectedProjectVariantTitle.orEmpty(),
                    placeholder = stringResource(
                        if (state.isLoadingProjects) R.string.team_tasks_form_loading_projects else R.string.team_tasks_form_project_placeholder,
                    ),
                    onClick = { isProjectDialogPresented = true },
                    enabled = state.mode == TeamPlanFormMode.create && state.isProjectSelectionEnabled && !state.isMutating,
                    chevronVisible = state.mode == TeamPlanFormMode.create,
                )
                // Retry appears only in create mode when no project options exist, loading has
                // finished and an error message is present.
                if (state.mode == TeamPlanFormMode.create && state.projectOptions.isEmpty() && !state.isLoadingProjects && state.errorMessage != null) {
                    TextButton(onClick = viewModel::retryProjectLoad, content = retryButtonText)
                }
                // The name field is labelled with remarkLabel and is limited to a single line.
                OutlinedTextField(
                    value = state.name,
                    onValueChange = viewModel::updateName,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isMutating,
                    label = remarkLabel,
                    singleLine = true,
                )
                CheckInFormSwitchRow(
                    label = stringResource(R.string.team_tasks_form_media_evidence_label),
                    checked = state.requiresMediaEvidence,
                    onCheckedChange = viewModel::setRequiresMediaEvidence,
                    enabled = !state.isMutating,
                )
                // The active switch exists only in edit mode. It is checked exactly when status
                // equals active, and toggling it goes through setActive.
                if (state.mode == TeamPlanFormMode.edit) {
                    CheckInFormSwitchRow(
                        label = stringResource(R.string.team_plans_status_active),
                        checked = state.status == TiduanCheckInPlanStatus.active,
                        onCheckedChange = viewModel::setActive,
                        enabled = !state.isMutating,
                    )
                }
            }
            TiduanCard(modifier = Modifier.fillMaxWidth()) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Four period pills are shown, and a pill is selected when state.period equals
                    // its period.
                    listOf(
                        TiduanCheckInPlanPeriod.daily to R.string.team_plans_period_daily,
                        TiduanCheckInPlanPeriod.weekly to R.string.team_plans_period_weekly,
                        TiduanCheckInPlanPeriod.weekday to R.string.team_plans_period_weekday,
                        TiduanCheckInPlanPeriod.weekend to R.string.team_plans_period_weekend,
                    ).forEach { (period, labelRes) ->
                        TiduanSelectablePill(
                            text = stringResource(labelRes),
                            selected = state.period == period,
                            onClick = { viewModel.selectPeriod(period) },
                            enabled = !state.isMutating,
                        )
                    }
                }
                // Weekday pills are shown only for the daily period. Each pill is selected by
                // checking whether its weekday number is in state.activeWeekdays.
                if (state.period == TiduanCheckInPlanPeriod.daily) {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        PlanFormWeekdays.forEach { option ->
                            TiduanSelectablePill(
                                text = stringResource(option.labelRes),
                                selected = option.weekday in state.activeWeekdays,
                                onClick = { viewModel.toggleWeekday(option.weekday) },
                                enabled = !state.isMutating,
                            )
                        }
                    }
                }
                CheckInFormValueRow(
                    label = stringResource(R.string.team_tasks_form_end_date_label),
                    value = state.endDate,
                    onClick = { isEndDateDialogPresented = true },
                    enabled = !state.isMutating,
                    chevronVisible = true,
                )
                // A null reminder time becomes an empty value, and the placeholder is passed
                // alongside it. Tapping the row sets the shared reminder dialog to the Start
                // field.
                CheckInFormValueRow(
                    label = stringResource(R.string.team_tasks_form_start_reminder_label),
                    value = checkInReminderMinuteString(state.startReminderTime).orEmpty(),
                    placeholder = "不通知",
                    onClick = { reminderDialogField = PlanReminderField.Start },
                    enabled = !state.isMutating,
                    chevronVisible = true,
                )
                // This row mirrors the start reminder row but reads endReminderTime and opens the
                // dialog for the End field.
                CheckInFormValueRow(
                    label = stringResource(R.string.team_tasks_form_end_reminder_label),
                    value = checkInReminderMinuteString(state.endReminderTime).orEmpty(),
                    placeholder = "不通知",
                    onClick = { reminderDialogField = PlanReminderField.End },
                    enabled = !state.isMutating,
                    chevronVisible = true,
                )
            }
            TiduanCard(modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.team_tasks_form_participants_title))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only the modes in availableParticipantModes are offered, so the view model
                    // controls which participant modes exist for this team.
                    state.availableParticipantModes.forEach { participantMode ->
                        TiduanSelectablePill(
                            text = stringResource(participantMode.labelRes()),
                            selected = state.participantMode == participantMode,
                            onClick = { viewModel.selectParticipantMode(participantMode) },
                            enabled = !state.isMutating,
                        )
                    }
                }
                // The member list appears only when the state asks for participant selection.
                // Tapping the row and tapping the checkbox both call toggleParticipant with the
                // same user id.
                if (state.showsParticipantSelection) {
                    state.memberOptions.forEach { member ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !state.isMutating) { viewModel.toggleParticipant(member.userId) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The checked state is read from selectedParticipantUserIds on every
                            // recomposition, with no local copy, so the view model's set is the
                            // only source of truth.
                            Checkbox(
                                checked = member.userId in state.selectedParticipantUserIds,
                                onCheckedChange = { viewModel.toggleParticipant(member.userId) },
                                enabled = !state.isMutating,
                            )
                            Column(modifier = Modifier.weight(1f)) {
                                Text(member.displayName)
                                // A detail line is drawn only when its text is not blank.
                                if (member.detailText.isNotBlank()) Text(member.detailText)
                            }
                            // Selected members get a check icon in addition to the checked box,
                            // using the same membership test.
                            if (member.userId in state.selectedParticipantUserIds) checkIcon()
                        }
                    }
                }
            }
            // The delete button requires edit mode and state.canDelete. Tapping it only opens the
            // confirmation dialog, and the delete itself starts from one of that dialog's two
            // buttons.
            if (state.mode == TeamPlanFormMode.edit && state.canDelete) {
                TextButton(
                    onClick = { deleteConfirmVisible = true },
                    enabled = !state.isMutating,
                    modifier = Modifier.fillMaxWidth(),
                ) { deleteText() }
            }
        }
    }
}
