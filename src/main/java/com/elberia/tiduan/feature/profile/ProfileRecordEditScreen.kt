/*
 * Builds the Compose pieces of the profile record edit screen and the plain functions that turn a
 * record and the user's current text into presentation values. ProfileRecordEditScreen hands its
 * callbacks to the shared result screen inside an Edit mode. The composables here only render
 * presentation objects and forward taps. The profileRecordEdit* functions decide the labels, the
 * error and warning texts, and the enabled flags. One score validity check drives the inline
 * error, the save gate and the save button state. For match records, a win, draw or loss is stored
 * as the score, and a for/against score is compared with it only to raise a warning.
 */
package com.elberia.tiduan.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.core.design.TiduanPrimaryButton
import com.elberia.tiduan.core.design.TiduanSecondaryButton
import com.elberia.tiduan.core.design.TiduanSelectablePill
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.tiduan.TiduanCompareDirection
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordTargetView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import com.elberia.tiduan.core.tiduan.isHiddenByModeration
import com.elberia.tiduan.feature.home.TiduanScoreSheetMode
import com.elberia.tiduan.feature.home.tiduanDecimalPlacesForUnit
import com.elberia.tiduan.feature.home.tiduanIsTimeResultUnit

/**
 * Caps the count shown in the note counter, which reads "n/200". Nothing in this code trims the
 * note itself.
 */
const val ProfileRecordEditNoteMaxLength = 200

/**
 * Adds no layout of its own. It wraps every callback unchanged in
 * TiduanExerciseRecordResultMode.Edit, so this screen and any other mode share
 * TiduanExerciseRecordResultScreen. onSave receives the note, the score text, the selected target
 * ids, the match score input and an optional video input, all in one call.
 */
@Composable
internal fun ProfileRecordEditScreen(
    uiState: ProfileUiState,
    onBack: () -> Unit,
    onLoadCheckinCandidates: (Boolean) -> Unit,
    onSave: (
        noteText: String,
        scoreText: String,
        selectedTargetIds: Set<String>,
        matchScoreInput: ProfileRecordEditMatchScoreInput,
        videoInput: ProfileRecordEditVideoUpdateInput?,
    ) -> Unit,
    onDeleteRecord: () -> Unit,
) {
    TiduanExerciseRecordResultScreen(
        mode = TiduanExerciseRecordResultMode.Edit(
            uiState = uiState,
            onBack = onBack,
            onDeleteRecord = onDeleteRecord,
            onLoadCheckinCandidates = onLoadCheckinCandidates,
            onSave = onSave,
        ),
    )
}

@Composable
fun ProfileRecordEditScoreLabel(presentation: ProfileRecordEditFormPresentation?) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no presentation yet, the label falls back to the fixed "成绩" and shows no badge.
        Text(presentation?.scoreLabel ?: "成绩")
        // Both conditions are needed because presentation is nullable. The badge text comes from
        // the same presentation that turned the badge on.
        if (presentation != null && presentation.showsPersonalBestBadge) {
            ProfileRecordEditPersonalBestBadge(presentation.personalBestBadgeText)
        }
    }
}

@Composable
fun ProfileRecordEditBottomActions(
    presentation: ProfileRecordEditActionsPresentation,
    onDelete: () -> Unit,
    onSave: () -> Unit,
) {
    // The card elevation separates the fixed action bar from the scrolling content above it.
    Surface(color = TiduanSemanticColor.surfaceCard, shadowElevation = 8.dp) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Delete is disabled while either action is running. loading shows progress only
                // on the button whose action is in flight.
                TiduanSecondaryButton(
                    text = presentation.deleteTitle,
                    onClick = onDelete,
                    modifier = Modifier.weight(1f),
                    enabled = presentation.deleteEnabled,
                    loading = presentation.isDeleting,
                )
                // Save also depends on score validity through presentation.saveEnabled, so an
                // invalid score greys out this button but not Delete.
                TiduanPrimaryButton(
                    text = presentation.saveTitle,
                    onClick = onSave,
                    modifier = Modifier.weight(1f),
                    enabled = presentation.saveEnabled,
                    loading = presentation.isSaving,
                )
            }
            // Pads the bar by the navigation bar inset so the buttons are not drawn under the
            // system navigation area.
            Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
        }
    }
}

@Composable
internal fun ProfileRecordEditPersonalBestBadge(text: String) {
    // A 999.dp corner radius is larger than any pill height here, so both ends come out fully
    // rounded.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(MaterialTheme.colorScheme.tertiary.copy(alpha = 0.12f))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative and has no content description, because the text next to it
        // carries the meaning.
        Icon(
            imageVector = Icons.Outlined.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = MaterialTheme.colorScheme.tertiary,
        )
        Text(
            text = text,
            color = MaterialTheme.colorScheme.tertiary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
internal fun ProfileRecordEditMatchScoreEditor(
    presentation: ProfileRecordEditMatchScorePresentation,
    scoreAgainstText: String,
    scoreForText: String,
    onScoreAgainstChange: (String) -> Unit,
    onScoreForChange: (String) -> Unit,
    onClear: () -> Unit,
) {
    // Renders the for/against fields and their messages. Parsing and validation happen in
    // profileRecordEditMatchScorePresentation, and this composable only shows its results.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                presentation.title,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Clear appears only once either field has non-blank text, so an empty editor shows no
            // clear action.
            if (presentation.clearVisible) {
                TextButton(onClick = onClear) { Text(presentation.clearTitle) }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The "for" field comes first on screen, although the parameters list "against" first.
            // The number keyboard is only a hint, so any text can still arrive through
            // onScoreForChange.
            OutlinedTextField(
                value = scoreForText,
                onValueChange = onScoreForChange,
                modifier = Modifier.weight(1f),
                label = { Text(presentation.scoreForLabel) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            Text(
                ":",
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium,
            )
            OutlinedTextField(
                value = scoreAgainstText,
                onValueChange = onScoreAgainstChange,
                modifier = Modifier.weight(1f),
                label = { Text(presentation.scoreAgainstLabel) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }
        // From the presentation builders in this file, errorText is set only when parsing fails
        // and warningText only when it succeeds. So at most one of these two lines shows at a
        // time.
        presentation.errorText?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        presentation.warningText?.let { warning ->
            Text(warning, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun ProfileRecordEditWinDrawLossSelector(
    presentation: ProfileRecordEditWinDrawLossPresentation,
    onSelect: (ProfileRecordEditWinDrawLossOptionPresentation) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            presentation.title,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each option gets equal width. A selected pill is disabled, so tapping the current
            // choice again does not call onSelect.
            presentation.options.forEach { option ->
                TiduanSelectablePill(
                    text = option.label,
                    selected = option.isSelected,
                    onClick = { onSelect(option) },
                    modifier = Modifier.weight(1f),
                    enabled = !option.isSelected,
                )
            }
        }
        presentation.errorText?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The arguments are positional, and several are Strings, so their order must match the
 * ProfileRecordEditFormPresentation constructor exactly. The default scoreText takes
 * resultValueBase when it is non-blank and otherwise falls back to resultValueDisplay, or "" if
 * both are missing. The counter is capped: a 250-character note shows "200/200".
 */
internal fun profileRecordEditFormPresentation(
    bestReferenceRecords: List<TiduanExerciseRecordView> = emptyList(),
    record: TiduanExerciseRecordView,
    noteText: String,
    scoreText: String = record.resultValueBase?.takeIf(String::isNotBlank) ?: record.resultValueDisplay.orEmpty(),
): ProfileRecordEditFormPresentation =
    ProfileRecordEditFormPresentation(
        "${noteText.length.coerceAtMost(ProfileRecordEditNoteMaxLength)}/$ProfileRecordEditNoteMaxLength",
        "附言",
        "个人新记录",
        "成绩",
        profileRecordEditShowsPersonalBestBadge(
            bestReferenceRecords = bestReferenceRecords,
            record = record,
            scoreText = scoreText,
        ),
        record.projectVariant.name,
        "编辑记录",
    )

/**
 * Decides whether the typed score would be a new best among the other records of the same project
 * and variant. Match records skip this comparison and reuse the stored isPersonalBest flag.
 */
internal fun profileRecordEditShowsPersonalBestBadge(
    bestReferenceRecords: List<TiduanExerciseRecordView>,
    record: TiduanExerciseRecordView,
    scoreText: String,
): Boolean {
    if (record.matchScoreFor != null && record.matchScoreAgainst != null) {
        return record.isPersonalBest
    }

    // Text that does not parse as a number never earns the badge. For example, "", "abc" and
    // "1:30" all return false here.
    val submittedValue = scoreText.trim().toDoubleOrNull() ?: return false

    // The record being edited is excluded by id, so its own old value never counts as the best it
    // must beat. References whose resultValueBase is missing or not numeric are dropped.
    val existingValues = bestReferenceRecords
        .asSequence()
        .filter { reference -> reference.id != record.id }
        .filter { reference -> reference.project.id == record.project.id }
        .filter { reference -> reference.projectVariant.id == record.projectVariant.id }
        .mapNotNull { reference -> reference.resultValueBase?.toDoubleOrNull() }
        .toList()
    // With no comparable reference left, the function returns true, so the first numeric record of
    // a variant always shows the badge. For unknown direction, the first value only decides
    // whether any reference exists.
    val currentBest = when (record.compareDirection) {
        TiduanCompareDirection.higher_better -> existingValues.maxOrNull()
        TiduanCompareDirection.lower_better -> existingValues.minOrNull()
        TiduanCompareDirection.unknown -> existingValues.firstOrNull()
    } ?: return true

    // For higher_better with references 10 and 12, 12 shows the badge as false and 12.5 as true; a
    // tie never earns it. For unknown direction, the result is always false once any reference
    // exists.
    return when (record.compareDirection) {
        TiduanCompareDirection.higher_better -> submittedValue > currentBest
        TiduanCompareDirection.lower_better -> submittedValue < currentBest
        TiduanCompareDirection.unknown -> false
    }
}

/**
 * Pairs each candidate target with its row presentation by position. zip stops at the shorter
 * list, so both lists are expected to have the same order and length. By default every candidate
 * starts selected, since selectedTargetIds is built from all candidate ids.
 */
internal fun profileRecordEditTargetsPresentation(
    record: TiduanExerciseRecordView,
    candidateTargets: List<TiduanExerciseRecordTargetView> = record.targets,
    errorMessage: String? = null,
    isLoading: Boolean = false,
    selectedTargetIds: Set<String> = candidateTargets.map(::profileRecordEditTargetId).toSet(),
    teamsById: Map<String, TeamView> = emptyMap(),
): ProfileRecordEditTargetsPresentation {
    val rowPresentations = profileRecordTargetRowsPresentation(
        record = record,
        targets = candidateTargets,
        teamsById = teamsById,
    )
    return ProfileRecordEditTargetsPresentation(
        candidates = candidateTargets.zip(rowPresentations).map { (target, row) ->
            val targetId = profileRecordEditTargetId(target)
            ProfileRecordEditTargetCandidatePresentation(
                id = targetId,
                isSelected = targetId in selectedTargetIds,
                row = row,
            )
        },
        emptyText = if (record.isHiddenByModeration()) {
            "记录已隐藏，不能关联打卡"
        } else {
            "暂无可提交的打卡"
        },
        errorMessage = errorMessage,
        isLoading = isLoading,
        loadingText = "正在查找可提交的打卡",
        title = "已关联打卡",
    )
}

/**
 * Both buttons are locked while either action is running, so a delete and a save cannot start
 * together. scoreIsValid defaults to true, so callers that pass nothing get a save button gated
 * only by the busy states.
 */
internal fun profileRecordEditActionsPresentation(
    isDeleting: Boolean,
    isSaving: Boolean,
    scoreIsValid: Boolean = true,
): ProfileRecordEditActionsPresentation =
    ProfileRecordEditActionsPresentation(
        deleteEnabled = !isSaving && !isDeleting,
        deleteTitle = if (isDeleting) "删除中" else "删除记录",
        isDeleting = isDeleting,
        isSaving = isSaving,
        saveEnabled = !isSaving && !isDeleting && scoreIsValid,
        saveTitle = if (isSaving) "保存中" else "保存记录",
    )

/**
 * Takes no input and always returns the same value: true and the RecordDetail route, passed by
 * position to the constructor.
 */
internal fun profileRecordEditDeletionNavigation(): ProfileRecordEditDeletionNavigation =
    ProfileRecordEditDeletionNavigation(
        true,
        ProfileRoute.RecordDetail.route,
    )

// Win, draw and loss are stored as the score values "3", "2" and "1".
internal fun profileRecordEditWinDrawLossPresentation(scoreText: String): ProfileRecordEditWinDrawLossPresentation {
    // Matching uses exact trimmed text, so " 3 " selects 胜, while "3.0" selects nothing and shows
    // the error. Blank text selects nothing and shows no error.
    val normalized = scoreText.trim()
    val parsedValue = profileRecordEditWinDrawLossValue(scoreText)
    return ProfileRecordEditWinDrawLossPresentation(
        errorText = "请选择胜、平或负。".takeIf { normalized.isNotEmpty() && parsedValue == null },
        options = listOf(
            ProfileRecordEditWinDrawLossOptionPresentation(
                valueText = "3",
                label = "胜",
                isSelected = normalized == "3",
            ),
            ProfileRecordEditWinDrawLossOptionPresentation(
                valueText = "2",
                label = "平",
                isSelected = normalized == "2",
            ),
            ProfileRecordEditWinDrawLossOptionPresentation(
                valueText = "1",
                label = "负",
                isSelected = normalized == "1",
            ),
        ),
        title = "成绩",
    )
}

/**
 * Only the exact trimmed strings "3", "2" and "1" map to a value. Anything else, including "3.0"
 * and "", gives null. Every match-score check in this file goes through this function.
 */
internal fun profileRecordEditWinDrawLossValue(scoreText: String): Double? =
    when (scoreText.trim()) {
        "3" -> 3.0
        "2" -> 2.0
        "1" -> 1.0
        else -> null
    }

/**
 * Blank input produces no error text, although profileRecordEditScoreIsValid still rejects it. So
 * an empty field shows no message, yet saving stays blocked through profileRecordEditScoreCanSave.
 * Match records reuse the win/draw/loss message.
 */
internal fun profileRecordEditScoreInputPresentation(
    scoreText: String,
    isMatchScore: Boolean,
    allowsNegativeScore: Boolean = false,
): ProfileRecordEditScoreInputPresentation =
    ProfileRecordEditScoreInputPresentation(
        errorText = if (scoreText.trim().isNotEmpty() && !profileRecordEditScoreIsValid(scoreText, isMatchScore, allowsNegativeScore)) {
            if (isMatchScore) "请选择胜、平或负。" else "成绩格式不符合单位精度。"
        } else {
            null
        },
    )

/**
 * A record shows a score field if it has both match score sides or any non-blank result unit, base
 * value or display value. A record with none of these has no score to edit.
 */
internal fun profileRecordEditShowsScoreInput(record: TiduanExerciseRecordView): Boolean =
    (record.matchScoreFor != null && record.matchScoreAgainst != null) ||
        !record.resultDisplayUnitCode.isNullOrBlank() ||
        !record.resultValueBase.isNullOrBlank() ||
        !record.resultValueDisplay.isNullOrBlank()

/**
 * When the record shows no score field, saving is allowed whatever scoreText holds. Otherwise the
 * score must pass the shared validity check, with negatives allowed by the project, and the match
 * score editor must also allow saving.
 */
internal fun profileRecordEditScoreCanSave(
    record: TiduanExerciseRecordView,
    scoreText: String,
    isMatchScore: Boolean,
    matchScoreSaveAllowed: Boolean = true,
): Boolean =
    if (!profileRecordEditShowsScoreInput(record)) {
        true
    } else {
        profileRecordEditScoreIsValid(
            scoreText = scoreText,
            isMatchScore = isMatchScore,
            allowsNegativeScore = record.project.allowNegativeResultValue,
        ) && matchScoreSaveAllowed
    }

/**
 * A time unit gets the Time sheet with that unit code. Any other unit, including a null one, gets
 * the Number sheet, with the project's negative flag and the unit's decimal places.
 */
internal fun profileRecordEditScoreSheetMode(record: TiduanExerciseRecordView): TiduanScoreSheetMode {
    val unitCode = record.resultDisplayUnitCode
    return if (tiduanIsTimeResultUnit(unitCode)) {
        TiduanScoreSheetMode.Time(unitCode)
    } else {
        TiduanScoreSheetMode.Number(
            allowsNegative = record.project.allowNegativeResultValue,
            decimalPlaces = tiduanDecimalPlacesForUnit(unitCode),
        )
    }
}

internal fun profileRecordEditMatchScorePresentation(
    record: TiduanExerciseRecordView,
    input: ProfileRecordEditMatchScoreInput,
    scoreText: String = record.resultValueBase?.takeIf(String::isNotBlank) ?: record.resultValueDisplay.orEmpty(),
): ProfileRecordEditMatchScorePresentation {
    // A null parse result blocks saving and shows the incomplete-score error. A non-null result
    // allows saving even when it is inconsistent with the win/draw/loss result, which only adds a
    // warning.
    val parsed = profileRecordEditParseMatchScoreInput(input)
    return ProfileRecordEditMatchScorePresentation(
        clearTitle = "清空",
        clearVisible = input.scoreForText.isNotBlank() || input.scoreAgainstText.isNotBlank(),
        errorText = "请选择完整比分。".takeIf { parsed == null },
        saveAllowed = parsed != null,
        scoreAgainstLabel = "对方",
        scoreForLabel = "我方",
        title = "比分",
        warningText = parsed
            ?.takeIf { it.scoreFor != null && it.scoreAgainst != null }
            ?.takeUnless { profileRecordEditMatchScoreIsConsistent(scoreText, it) }
            ?.let { "比分与胜平负结果不一致，可继续保存。" },
    )
}

/**
 * Builds the same presentation as the record-based overload above, but takes the win/draw/loss
 * text directly. This lets the warning follow what the user has just picked rather than the
 * record's stored value.
 */
internal fun profileRecordEditMatchScorePresentation(
    scoreText: String,
    input: ProfileRecordEditMatchScoreInput,
): ProfileRecordEditMatchScorePresentation {
    val parsed = profileRecordEditParseMatchScoreInput(input)
    return ProfileRecordEditMatchScorePresentation(
        clearTitle = "清空",
        clearVisible = input.scoreForText.isNotBlank() || input.scoreAgainstText.isNotBlank(),
        errorText = "请选择完整比分。".takeIf { parsed == null },
        saveAllowed = parsed != null,
        scoreAgainstLabel = "对方",
        scoreForLabel = "我方",
        title = "比分",
        warningText = parsed
            ?.takeIf { it.scoreFor != null && it.scoreAgainst != null }
            ?.takeUnless { profileRecordEditMatchScoreIsConsistent(scoreText, it) }
            ?.let { "比分与胜平负结果不一致，可继续保存。" },
    )
}

internal fun profileRecordEditMatchScoreIsConsistent(
    record: TiduanExerciseRecordView,
    matchScore: ProfileRecordEditMatchScoreValue,
): Boolean {
    // Uses the same base-then-display fallback as the scoreText defaults above, so the stored
    // result is read the same way everywhere.
    val scoreText = record.resultValueBase?.takeIf(String::isNotBlank) ?: record.resultValueDisplay.orEmpty()
    return profileRecordEditMatchScoreIsConsistent(scoreText, matchScore)
}

internal fun profileRecordEditMatchScoreIsConsistent(
    scoreText: String,
    matchScore: ProfileRecordEditMatchScoreValue,
): Boolean {
    // Missing sides, or a score text that is not "3", "2" or "1", count as consistent. Only a
    // complete score against a known result can produce a mismatch.
    val scoreFor = matchScore.scoreFor ?: return true
    val scoreAgainst = matchScore.scoreAgainst ?: return true
    val score = profileRecordEditWinDrawLossValue(scoreText) ?: return true
    // A higher "for" side must go with 3, equal sides with 2 and a lower one with 1. For example,
    // 1:1 with "1" is inconsistent. The tolerance only absorbs Double rounding, since the parsed
    // values are exactly 3.0, 2.0 or 1.0.
    return when {
        scoreFor > scoreAgainst -> kotlin.math.abs(score - 3.0) < 0.000001
        scoreFor == scoreAgainst -> kotlin.math.abs(score - 2.0) < 0.000001
        else -> kotlin.math.abs(score - 1.0) < 0.000001
    }
}

internal fun profileRecordEditScoreIsValid(
    scoreText: String,
    isMatchScore: Boolean,
    allowsNegativeScore: Boolean = false,
): Boolean {
    // Match records accept only the three win/draw/loss codes, so a plain number such as "5" is
    // invalid for them.
    if (isMatchScore) return profileRecordEditWinDrawLossValue(scoreText) != null
    // Blank or non-numeric text is invalid. Any parsable Double passes, whatever its number of
    // decimals. "-2" passes only when allowsNegativeScore is true, while "0" always passes.
    val value = scoreText.trim().toDoubleOrNull() ?: return false
    return allowsNegativeScore || value >= 0.0
}
