/*
 * Renders the result form for an exercise record in two flows. The create flow reads its data from
 * the Create mode object and returns changes through that object's callbacks. The edit flow reads
 * the selected record from the Edit mode's ui state and keeps the user's edits in local saveable
 * state until Save is pressed. Both flows share one page layout: a fixed top bar, a scrolling
 * middle column and a bottom action bar, plus shared note, score and target-row fields. When the
 * unit code marks a win/draw/loss project, the score field becomes a selector and a separate
 * match-score editor appears. The edit flow asks for check-in candidates once per record id and
 * adds default-selected ids to the local selection when they arrive.
 */
package com.elberia.tiduan.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.core.design.TiduanActionButtonVariant
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanConfirmationDialog
import com.elberia.tiduan.core.design.TiduanErrorCard
import com.elberia.tiduan.core.design.TiduanNavigationBackButton
import com.elberia.tiduan.core.design.TiduanPrimaryButton
import com.elberia.tiduan.core.design.TiduanSecondaryButton
import com.elberia.tiduan.core.design.TiduanSelectablePill
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.design.TiduanTopNavigationBar
import com.elberia.tiduan.feature.home.tiduanTargetSelectionId

/**
 * Both flows compare this code case-insensitively to decide whether a project is a match, so
 * "WIN_DRAW_LOSS" also counts as a match.
 */
private const val WinDrawLossUnitCode = "win_draw_loss"

/**
 * The result form a record goes through: after recording (Create) and when a saved record is
 * edited from its detail (Edit).
 */
@Composable
internal fun TiduanExerciseRecordResultScreen(mode: TiduanExerciseRecordResultMode) {
    // Each branch holds its own remembered state, so leaving one branch drops the local values
    // that branch kept.
    when (mode) {
        is TiduanExerciseRecordResultMode.Create -> TiduanExerciseRecordCreateResultContent(mode)
        is TiduanExerciseRecordResultMode.Edit -> TiduanExerciseRecordEditResultContent(mode)
    }
}

@Composable
private fun TiduanExerciseRecordResultPage(
    title: String,
    onBack: () -> Unit,
    bottomBar: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // The middle column takes weight 1f, so it gets the height left between the top bar and the
    // bottom bar and scrolls inside it. This keeps bottomBar pinned at the bottom instead of
    // pushing it below a long form.
    Column(modifier = Modifier.fillMaxSize().background(TiduanSemanticColor.surfaceLight)) {
        TiduanTopNavigationBar(title = title, navigationIcon = { TiduanNavigationBackButton(onClick = onBack) })
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { content() }
        bottomBar()
    }
}

@Composable
private fun TiduanExerciseRecordNoteField(note: String, counterText: String, label: String, onNoteChange: (String) -> Unit) {
    // Input is cut to ProfileRecordEditNoteMaxLength before it reaches the callback, so pasted
    // text that is too long is truncated, not rejected. The caller supplies the counter text.
    OutlinedTextField(
        value = note,
        onValueChange = { onNoteChange(it.take(ProfileRecordEditNoteMaxLength)) },
        label = { Text(label) },
        supportingText = { Text(counterText) },
        modifier = Modifier.fillMaxWidth(),
        minLines = 2,
    )
}

@Composable
private fun TiduanExerciseRecordScoreField(
    unitCode: String?,
    scoreText: String,
    errorText: String?,
    label: @Composable () -> Unit,
    onScoreChange: (String) -> Unit,
) {
    // A null unitCode gives false here, so a project with no unit code gets the plain text field.
    if (unitCode.equals(WinDrawLossUnitCode, ignoreCase = true)) {
        // The selected option's valueText goes through the same onScoreChange as typed input, so
        // the score stays one string either way. errorText and label are not used in this branch.
        ProfileRecordEditWinDrawLossSelector(
            presentation = profileRecordEditWinDrawLossPresentation(scoreText),
            onSelect = { onScoreChange(it.valueText) },
        )
    } else {
        // The decimal keyboard is only a hint and characters are not filtered here. Validation
        // appears only through errorText, and the supporting text is shown only when errorText is
        // non-null.
        OutlinedTextField(
            value = scoreText,
            onValueChange = onScoreChange,
            label = label,
            isError = errorText != null,
            supportingText = errorText?.let { { Text(it) } },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun TiduanExerciseRecordTargetRow(title: String, subtitle: String, selected: Boolean, onToggle: () -> Unit) {
    // Clicking the row and clicking the checkbox both call onToggle. The checkbox ignores the
    // checked value it receives, so the caller must flip the selection itself.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = selected, onCheckedChange = { onToggle() })
        Column {
            Text(title)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = TiduanSemanticColor.textSecondary)
        }
    }
}

/**
 * Pure mapping from mode to button state. Example: canSubmit=true and isSubmitting=true give a
 * disabled, loading primary button titled with the active progress title, or the default title if
 * there is none. Abandon is disabled for the whole submission.
 */
internal fun tiduanExerciseRecordCreateActionsPresentation(
    mode: TiduanExerciseRecordResultMode.Create,
): TiduanExerciseRecordResultActionsPresentation = TiduanExerciseRecordResultActionsPresentation(
    primaryEnabled = mode.canSubmit && !mode.isSubmitting,
    primaryLoading = mode.isSubmitting,
    primaryTitle = mode.activeSubmissionProgress?.title ?: "提交记录",
    secondaryEnabled = !mode.isSubmitting,
    secondaryLoading = false,
    secondaryTitle = "放弃",
)

@Composable
private fun TiduanExerciseRecordCreateResultContent(mode: TiduanExerciseRecordResultMode.Create) {
    // The match scores live only in this composable, survive configuration changes, and are read
    // only when submitting or drawing the match editor.
    var scoreFor by rememberSaveable { mutableStateOf("") }
    var scoreAgainst by rememberSaveable { mutableStateOf("") }
    val actions = tiduanExerciseRecordCreateActionsPresentation(mode)
    val isMatch = mode.project.resultUnitCode.equals(WinDrawLossUnitCode, ignoreCase = true)
    TiduanExerciseRecordResultPage(
        title = mode.project.name,
        onBack = mode.onAbandon,
        bottomBar = {
            Row(modifier = Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TiduanSecondaryButton(
                    text = actions.secondaryTitle,
                    onClick = mode.onAbandon,
                    modifier = Modifier.weight(1f),
                    enabled = actions.secondaryEnabled,
                    loading = actions.secondaryLoading,
                )
                TiduanPrimaryButton(
                    text = actions.primaryTitle,
                    onClick = {
                        val matchInput = ProfileRecordEditMatchScoreInput(scoreAgainstText = scoreAgainst, scoreForText = scoreFor)
                        mode.onSubmit(
                            TiduanExerciseRecordCreateResultSubmission(
                                coverFrameTimeMs = mode.coverFrameTimeMs,
                                matchScoreInput = matchInput.takeIf { isMatch && (scoreFor.isNotBlank() || scoreAgainst.isNotBlank()) },
                                note = mode.note,
                                photos = mode.photos,
                                resultText = mode.resultText,
                                selectedTargets = mode.checkinTargets.filter { tiduanTargetSelectionId(it) in mode.selectedTargetIds },
                                selectedVideoUploadOption = mode.selectedVideoUploadOption,
                                variantId = mode.selectedVariantId,
                                video = mode.video,
                                videoDurationMs = mode.videoDurationMs,
                            ),
                        )
                    },
                    modifier = Modifier.weight(1f),
                    enabled = actions.primaryEnabled,
                    loading = actions.primaryLoading,
                )
            }
        },
    ) {
        // The bar is determinate when progress is non-null (converted to Float) and indeterminate
        // otherwise.
        mode.activeSubmissionProgress?.let { progress ->
            TiduanCard(modifier = Modifier.fillMaxWidth()) {
                Text(progress.title)
                progress.progress?.let { LinearProgressIndicator(progress = { it.toFloat() }, modifier = Modifier.fillMaxWidth()) }
                    ?: LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        }
        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            // Shows the selected variant's name if there is one, otherwise the project name.
            Text(mode.selectedVariant?.name ?: mode.project.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            TiduanExerciseRecordScoreField(
                unitCode = mode.project.resultUnitCode,
                scoreText = mode.resultText,
                errorText = null,
                label = { Text("成绩") },
                onScoreChange = mode.onResultTextChange,
            )
            if (isMatch) {
                ProfileRecordEditMatchScoreEditor(
                    presentation = profileRecordEditMatchScorePresentation(mode.resultText, ProfileRecordEditMatchScoreInput(scoreAgainst, scoreFor)),
                    scoreAgainstText = scoreAgainst,
                    scoreForText = scoreFor,
                    onScoreAgainstChange = { scoreAgainst = it },
                    onScoreForChange = { scoreFor = it },
                    onClear = {
                        scoreFor = ""
                        scoreAgainst = ""
                    },
                )
            }
            // The counter is built from the live length, for example a 12-character note shows 12
            // over the max length.
            TiduanExerciseRecordNoteField(mode.note, "${mode.note.length}/$ProfileRecordEditNoteMaxLength", "附言", mode.onNoteChange)
        }
        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            Text("照片与视频", style = MaterialTheme.typography.titleSmall)
            mode.photos.forEach { photo ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(photo.fileName, modifier = Modifier.weight(1f))
                    TextButton(onClick = { mode.onRemovePhoto(photo) }) { Text("移除") }
                }
            }
            // Adding photos is blocked while submitting, but the per-photo remove buttons above
            // stay enabled.
            TextButton(onClick = mode.onAddPhotos, enabled = !mode.isSubmitting) { Text("添加照片") }
            mode.video?.let { video ->
                Text(video.fileName)
                // Pills appear only with two or more options; with one or none, only the video's
                // file name is shown.
                if (mode.videoUploadOptions.size > 1) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        mode.videoUploadOptions.forEach { option ->
                            TiduanSelectablePill(
                                text = option.id,
                                selected = option.id == mode.selectedVideoUploadOption?.id,
                                onClick = { mode.onSelectVideoUploadOption(option) },
                            )
                        }
                    }
                }
            }
        }
        // The whole section is skipped when there are no check-in targets.
        if (mode.checkinTargets.isNotEmpty()) {
            TiduanCard(modifier = Modifier.fillMaxWidth()) {
                Text("同时提交到", style = MaterialTheme.typography.titleSmall)
                mode.checkinTargets.forEach { target ->
                    TiduanExerciseRecordTargetRow(
                        title = target.taskTitle.ifBlank { "自由打卡" },
                        subtitle = target.teamName,
                        selected = tiduanTargetSelectionId(target) in mode.selectedTargetIds,
                        onToggle = { mode.onToggleTarget(target) },
                    )
                }
            }
        }
    }
}

@Composable
private fun TiduanExerciseRecordEditResultContent(mode: TiduanExerciseRecordResultMode.Edit) {
    val stats = mode.uiState.stats
    // With no selected record the function returns early and renders nothing, including the dialog
    // and effects below.
    val record = stats.selectedRecord ?: return
    // Keyed on record.id, so candidates load once per record with false; the error retry below
    // passes true.
    LaunchedEffect(record.id) { mode.onLoadCheckinCandidates(false) }
    // All edit state is keyed on record.id, so opening another record resets it. The score prefers
    // a non-blank display value, then the base value, then empty.
    var scoreText by rememberSaveable(record.id) {
        mutableStateOf(record.resultValueDisplay?.takeIf(String::isNotBlank) ?: record.resultValueBase.orEmpty())
    }
    var noteText by rememberSaveable(record.id) { mutableStateOf(record.note.orEmpty()) }
    // Null match scores start as empty text.
    var scoreFor by rememberSaveable(record.id) { mutableStateOf(record.matchScoreFor?.toString().orEmpty()) }
    var scoreAgainst by rememberSaveable(record.id) { mutableStateOf(record.matchScoreAgainst?.toString().orEmpty()) }
    // Until a candidate list is present, the record's own targets serve as the candidates.
    val candidates = stats.selectedRecordEditCheckinCandidateTargets ?: record.targets
    var selectedTargetIds by rememberSaveable(record.id) {
        // The starting selection is the set of targets the record is already attached to.
        mutableStateOf(record.targets.map(::profileRecordEditTargetId).toSet())
    }
    // Runs on first composition and each time the default ids change, adding them to the
    // selection. Nothing is removed, so a default the user unchecked comes back if the defaults
    // change.
    LaunchedEffect(stats.selectedRecordEditCheckinCandidateDefaultSelectedIds) {
        selectedTargetIds = selectedTargetIds + stats.selectedRecordEditCheckinCandidateDefaultSelectedIds
    }
    // Not keyed on record.id, unlike the form state above.
    var showDeleteConfirmation by rememberSaveable { mutableStateOf(false) }
    val isMatch = record.resultDisplayUnitCode.equals(WinDrawLossUnitCode, ignoreCase = true)
    val matchInput = ProfileRecordEditMatchScoreInput(scoreAgainstText = scoreAgainst, scoreForText = scoreFor)
    // Recomputed on every recomposition from the record, the current match input and the score
    // text.
    val matchPresentation = profileRecordEditMatchScorePresentation(record, matchInput, scoreText)
    val form = profileRecordEditFormPresentation(
        bestReferenceRecords = listOfNotNull(stats.selectedRecordBestRecord),
        record = record,
        noteText = noteText,
        scoreText = scoreText,
    )
    // Saving requires the score rule and, for matches, the match presentation's saveAllowed flag.
    val canSave = profileRecordEditScoreCanSave(record, scoreText, isMatch, matchPresentation.saveAllowed)
    val actions = profileRecordEditActionsPresentation(stats.isDeletingSelectedRecord, stats.isUpdatingSelectedRecord, canSave)
    val targets = profileRecordEditTargetsPresentation(
        record = record,
        candidateTargets = candidates,
        errorMessage = stats.recordEditCheckinCandidateErrorMessage,
        isLoading = stats.isLoadingRecordEditCheckinCandidates,
        selectedTargetIds = selectedTargetIds,
        teamsById = stats.selectedRecordEditCheckinCandidateTeamsById + stats.selectedRecordTargetTeamsById,
    )
    TiduanExerciseRecordResultPage(
        title = form.title,
        onBack = mode.onBack,
        bottomBar = {
            ProfileRecordEditBottomActions(
                presentation = actions,
                onDelete = { showDeleteConfirmation = true },
                // The video is kept as it is; only score, note, targets and match score change here.
                onSave = { mode.onSave(noteText, scoreText, selectedTargetIds, matchInput, null) },
            )
        },
    ) {
        // A failed update or delete shows its message above the form.
        stats.recordMutationErrorMessage?.let { TiduanErrorCard(message = it) }
        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            Text(form.subtitle, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // Some records hide the score input entirely; the match editor below still follows
            // isMatch on its own.
            if (profileRecordEditShowsScoreInput(record)) {
                TiduanExerciseRecordScoreField(
                    unitCode = record.resultDisplayUnitCode,
                    scoreText = scoreText,
                    errorText = profileRecordEditScoreInputPresentation(scoreText, isMatch, record.project.allowNegativeResultValue).errorText,
                    label = { ProfileRecordEditScoreLabel(form) },
                    onScoreChange = { scoreText = it },
                )
            }
            if (isMatch) {
                ProfileRecordEditMatchScoreEditor(
                    presentation = matchPresentation,
                    scoreAgainstText = scoreAgainst,
                    scoreForText = scoreFor,
                    onScoreAgainstChange = { scoreAgainst = it },
                    onScoreForChange = { scoreFor = it },
                    onClear = {
                        scoreFor = ""
                        scoreAgainst = ""
                    },
                )
            }
            TiduanExerciseRecordNoteField(noteText, form.noteCounterText, form.noteLabel) { noteText = it }
        }
        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            Text(targets.title, style = MaterialTheme.typography.titleSmall)
            // Priority is loading, then error, then empty. The candidate rows below render in
            // every case, so rows already loaded stay visible during a reload.
            when {
                targets.isLoading -> Text(targets.loadingText, color = TiduanSemanticColor.textSecondary)
                // The error text itself is the retry button and reloads with true.
                targets.errorMessage != null -> TextButton(onClick = { mode.onLoadCheckinCandidates(true) }) { Text(targets.errorMessage) }
                targets.candidates.isEmpty() -> Text(targets.emptyText, color = TiduanSemanticColor.textSecondary)
            }
            targets.candidates.forEach { candidate ->
                TiduanExerciseRecordTargetRow(
                    title = candidate.row.title,
                    subtitle = candidate.row.subtitle,
                    selected = candidate.isSelected,
                    onToggle = {
                        selectedTargetIds = if (candidate.isSelected) selectedTargetIds - candidate.id else selectedTargetIds + candidate.id
                    },
                )
            }
        }
    }
    // The dialog is drawn outside the page so it overlays the form. Confirm closes the dialog
    // before calling delete; dismiss only closes it.
    if (showDeleteConfirmation) {
        val confirmation = profileRecordDeleteConfirmationPresentation()
        TiduanConfirmationDialog(
            title = confirmation.title,
            message = confirmation.message,
            confirmText = confirmation.confirmTitle,
            cancelText = confirmation.cancelTitle,
            onConfirm = {
                showDeleteConfirmation = false
                mode.onDeleteRecord()
            },
            onDismiss = { showDeleteConfirmation = false },
            confirmVariant = TiduanActionButtonVariant.Secondary,
        )
    }
}
