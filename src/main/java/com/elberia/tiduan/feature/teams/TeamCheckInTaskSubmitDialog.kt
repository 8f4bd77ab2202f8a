/*
 * Renders a full-screen form for submitting a team check-in task result, driven entirely by a
 * TeamCheckInTaskTabUiState and callbacks that report each edit back to the caller. The project's
 * result unit code picks the result input: a win/draw/loss selector for "win_draw_loss", otherwise
 * a picker row that opens a score input sheet whose mode teamTaskScoreSheetMode derives from the
 * unit. When a match score input exists for the task, a score editor appears and its presentation
 * can block saving. The only local state is whether the score sheet is open, and while
 * isSubmitting is true the back paths, picker and note field stop responding.
 */
package com.elberia.tiduan.feature.teams

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanEdgeToEdgeScaffold
import com.elberia.tiduan.core.design.TiduanPrimaryButton
import com.elberia.tiduan.core.design.TiduanSecondaryButton
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.design.TiduanSystemBarAppearance
import com.elberia.tiduan.core.design.TiduanTopNavigationBar
import com.elberia.tiduan.core.tiduan.TiduanCheckInProjectSummaryView
import com.elberia.tiduan.feature.home.TiduanScoreInputSheet
import com.elberia.tiduan.feature.home.TiduanScorePickerRow
import com.elberia.tiduan.feature.home.TiduanScoreSheetMode
import com.elberia.tiduan.feature.home.tiduanDecimalPlacesForUnit
import com.elberia.tiduan.feature.home.tiduanIsTimeResultUnit
import com.elberia.tiduan.feature.profile.ProfileRecordEditMatchScoreEditor
import com.elberia.tiduan.feature.profile.ProfileRecordEditWinDrawLossSelector
import com.elberia.tiduan.feature.profile.profileRecordEditMatchScorePresentation
import com.elberia.tiduan.feature.profile.profileRecordEditWinDrawLossPresentation

/**
 * Applied twice: the note is truncated to this length before reaching onNoteChange, and the
 * counter under the field shows it as the maximum.
 */
private const val TeamTaskSubmitNoteMaxLength = 200

/**
 * 团队打卡任务填写弹窗。
 */
@Composable
internal fun TeamCheckInTaskSubmitDialog(
    uiState: TeamCheckInTaskTabUiState,
    onDismiss: () -> Unit,
    onMatchScoreAgainstChange: (String) -> Unit,
    onMatchScoreForChange: (String) -> Unit,
    onResultValueChange: (String) -> Unit,
    onNoteChange: (String) -> Unit,
    onSubmit: () -> Unit
) {
    // Both task and its project may be null; with no project the result section is hidden and the
    // title falls back to the generic dialog title string.
    val task = uiState.task
    val summary = task?.project
    // A blank unit code is treated as absent, so a project with an empty code gets no result
    // section and can never open the score sheet.
    val resultUnitCode = summary?.resultUnitCode?.takeIf { it.isNotBlank() }
    val isWdl = resultUnitCode == "win_draw_loss"
    val title = summary?.name ?: stringResource(R.string.team_tasks_submit_dialog_title)
    // Keyed on the task id, so a different task starts with the sheet closed; rememberSaveable
    // keeps the flag across configuration changes for the same task.
    var showScoreInputSheet by rememberSaveable(uiState.task?.id) { mutableStateOf(false) }
    // Null whenever task is null; the match score presentation and its editor exist only when this
    // is non-null.
    val matchScoreInput = task?.let { it.winDrawLossMatchScoreInput(uiState.submitDraft) }
    val matchScorePresentation = matchScoreInput?.let {
        profileRecordEditMatchScorePresentation(uiState.submitDraft.resultValue, it)
    }
    // With no match score presentation only isSubmitting matters; with one whose saveAllowed is
    // false, saving stays disabled even while idle.
    val canSubmit = !uiState.isSubmitting && (matchScorePresentation?.saveAllowed ?: true)

    // The sheet also requires a non-win/draw/loss unit, so for win/draw/loss projects the flag has
    // no visible effect and the selector is used instead.
    if (showScoreInputSheet && summary != null && resultUnitCode != null && !isWdl) {
        // Picking a number reports it through onResultValueChange and then closes the sheet;
        // dismissing closes it without changing the draft.
        TiduanScoreInputSheet(
            mode = teamTaskScoreSheetMode(summary),
            initialValue = uiState.submitDraft.resultValue,
            unitCode = resultUnitCode,
            onDismiss = { showScoreInputSheet = false },
            onSubmitNumber = { value ->
                onResultValueChange(value)
                showScoreInputSheet = false
            }
        )
    }

    // Always enabled, so system back is consumed here; during submission the press is swallowed
    // and the screen stays open.
    BackHandler(enabled = true) {
        if (!uiState.isSubmitting) onDismiss()
    }
    // The navigation bar takes surfaceCard, the same color as the bottom action surface, so the
    // two read as one area.
    TiduanSystemBarAppearance(
        lightStatusBars = true,
        lightNavigationBars = true,
        navigationBarColor = TiduanSemanticColor.surfaceCard
    )

    // Navigation bar padding is turned off because the bottom action bar adds its own
    // navigation-bar spacer inside its card surface.
    TiduanEdgeToEdgeScaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TiduanTopNavigationBar(
                title = title,
                containerColor = TiduanSemanticColor.surfaceLight,
                navigationIcon = {
                    IconButton(
                        onClick = onDismiss,
                        enabled = !uiState.isSubmitting
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "关闭"
                        )
                    }
                },
                titleContent = {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The title line is limited to one line with an ellipsis, so long project
                        // names cannot push the variant line out of the bar.
                        Text(
                            text = title,
                            style = MaterialTheme.typography.titleMedium,
                            color = TiduanSemanticColor.textPrimary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The variant line appears only when the task has a variant with a
                        // non-blank name.
                        task?.projectVariant?.name?.takeIf { it.isNotBlank() }?.let { variantName ->
                            Text(
                                text = variantName,
                                style = MaterialTheme.typography.labelSmall,
                                color = TiduanSemanticColor.textSecondary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            )
        },
        bottomBar = {
            TeamTaskSubmitBottomActions(
                isSubmitting = uiState.isSubmitting,
                submitEnabled = canSubmit,
                onDismiss = onDismiss,
                onSubmit = onSubmit
            )
        },
        containerColor = TiduanSemanticColor.surfaceLight,
        applyNavigationBarPadding = false
    ) { contentPadding ->
        val scrollableBodyModifier = Modifier
            .fillMaxSize()
            .padding(contentPadding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp)

        // Scaffold padding is applied before verticalScroll so the scroll area stays clear of both
        // bars, while the inner 20/16 dp padding scrolls with the content.
        Column(
            modifier = scrollableBodyModifier,
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // The result section needs both a project and a non-blank unit code.
            if (summary != null && resultUnitCode != null) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        text = stringResource(R.string.team_tasks_submit_result_label),
                        style = MaterialTheme.typography.titleMedium,
                        color = TiduanSemanticColor.textPrimary
                    )
                    if (isWdl) {
                        // The current result string is read back as the selection, and choosing an
                        // option writes option.valueText into the same resultValue field.
                        val wdlPresentation = profileRecordEditWinDrawLossPresentation(uiState.submitDraft.resultValue)
                        ProfileRecordEditWinDrawLossSelector(
                            presentation = wdlPresentation,
                            onSelect = { option -> onResultValueChange(option.valueText) }
                        )
                    } else {
                        // The row only shows the current value; tapping it opens the score sheet
                        // unless a submission is in progress.
                        TiduanScorePickerRow(
                            value = uiState.submitDraft.resultValue,
                            unitCode = resultUnitCode,
                            onClick = {
                                if (!uiState.isSubmitting) showScoreInputSheet = true
                            }
                        )
                    }
                }
            }

            if (matchScorePresentation != null) {
                // Each side keeps digits only and at most three of them, e.g. "1a23 4" filters to
                // "1234" and is sent as "123"; clearing empties both sides, the for side first.
                ProfileRecordEditMatchScoreEditor(
                    presentation = matchScorePresentation,
                    scoreAgainstText = uiState.submitDraft.matchScoreAgainstText,
                    scoreForText = uiState.submitDraft.matchScoreForText,
                    onScoreAgainstChange = { next ->
                        onMatchScoreAgainstChange(next.filter(Char::isDigit).take(3))
                    },
                    onScoreForChange = { next ->
                        onMatchScoreForChange(next.filter(Char::isDigit).take(3))
                    },
                    onClear = {
                        onMatchScoreForChange("")
                        onMatchScoreAgainstChange("")
                    }
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = stringResource(R.string.team_tasks_submit_note_section_title),
                    style = MaterialTheme.typography.titleMedium,
                    color = TiduanSemanticColor.textPrimary
                )
                Box {
                    // Pasting 250 characters sends only the first 200 to onNoteChange; the field
                    // is disabled during submission.
                    OutlinedTextField(
                        value = uiState.submitDraft.note,
                        onValueChange = { onNoteChange(it.take(TeamTaskSubmitNoteMaxLength)) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp),
                        label = {
                            Text(
                                text = "准备装15，谁都别念替代",
                                maxLines = 1,
                                style = MaterialTheme.typography.bodyMedium,
                                overflow = TextOverflow.Ellipsis
                            )
                        },
                        enabled = !uiState.isSubmitting,
                        minLines = 1,
                        maxLines = 5
                    )
                    // The counter overlays the field's bottom-end corner; coerceAtMost keeps it at
                    // "200/200" even if the state holds a longer note.
                    Text(
                        text = "${uiState.submitDraft.note.length.coerceAtMost(TeamTaskSubmitNoteMaxLength)}/${TeamTaskSubmitNoteMaxLength}",
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = 12.dp, bottom = 6.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = TiduanSemanticColor.textSecondary
                    )
                }
            }

            // The error text is shown at the end of the scrolling content and disappears when the
            // message is null.
            uiState.submitErrorMessage?.let {
                Text(
                    text = it,
                    color = TiduanSemanticColor.error,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * Discard and save split the row width equally; during submission discard is disabled and save
 * shows its loading state with the submitting label.
 */
@Composable
private fun TeamTaskSubmitBottomActions(
    isSubmitting: Boolean,
    submitEnabled: Boolean,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit
) {
    Surface(
        color = TiduanSemanticColor.surfaceCard,
        shadowElevation = 8.dp
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                TiduanSecondaryButton(
                    text = stringResource(R.string.team_tasks_submit_discard_record),
                    onClick = onDismiss,
                    enabled = !isSubmitting,
                    modifier = Modifier.weight(1f)
                )
                TiduanPrimaryButton(
                    text = stringResource(
                        if (isSubmitting) R.string.team_tasks_submit_submitting else R.string.team_tasks_submit_save_record
                    ),
                    onClick = onSubmit,
                    enabled = submitEnabled,
                    loading = isSubmitting,
                    modifier = Modifier.weight(1f)
                )
            }
            // Adds the navigation bar height inside the card surface so the surfaceCard color
            // extends behind the system navigation bar.
            Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
        }
    }
}

/**
 * Time units map to the time sheet; every other unit gets a number sheet whose decimal places come
 * from the unit, and negatives are allowed only when the project allows them and the unit is
 * neither "win_draw_loss" nor a time unit.
 */
private fun teamTaskScoreSheetMode(summary: TiduanCheckInProjectSummaryView): TiduanScoreSheetMode {
    val code = summary.resultUnitCode
    return when {
        tiduanIsTimeResultUnit(code) -> TiduanScoreSheetMode.Time(unitCode = code)
        else -> TiduanScoreSheetMode.Number(
            allowsNegative = summary.allowNegativeResultValue &&
                code != "win_draw_loss" &&
                !tiduanIsTimeResultUnit(code),
            decimalPlaces = tiduanDecimalPlacesForUnit(code)
        )
    }
}

/**
 * Trims the input, returns an empty string for blank input and prefixes "-" only when isNegative
 * is set and the text parses to a nonzero number; e.g. (" 3.5 ", true) gives "-3.5", while ("0.0",
 * true) and ("abc", true) come back unsigned because a failed parse counts as 0.0.
 */
fun teamSignedResultValue(value: String, isNegative: Boolean): String {
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return ""
    return if (isNegative && (trimmed.toDoubleOrNull() ?: 0.0) != 0.0) "-$trimmed" else trimmed
}
