/*
 * Renders the profile edit form for one team and passes every edit out through callbacks. Its only
 * local state is the open flags of the two menus and the class-name picker choices, all saveable.
 * On first composition for a team id it binds the team and requests education grades; after that,
 * most fields are drawn from the supplied uiState. Class-type teams get a school name field, a
 * grade dropdown and a class-name picker that offers fixed suggestions or free text, while other
 * teams get a single name field. A derived name drives a length check that can block saving.
 */
package com.elberia.tiduan.feature.teams

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanErrorCard
import com.elberia.tiduan.core.design.TiduanLoadingCard
import com.elberia.tiduan.core.design.TiduanPrimaryButton
import com.elberia.tiduan.core.design.TiduanSecondaryButton
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamView

@Composable
internal fun TeamProfileEditScreen(
    team: TeamView,
    uiState: TeamProfileEditUiState,
    onBack: () -> Unit,
    onBindTeam: (TeamView) -> Unit,
    onClearError: () -> Unit,
    onLoadEducationGrades: (TeamView) -> Unit,
    onNameChange: (String) -> Unit,
    onSave: () -> Unit,
    onSchoolNameChange: (String) -> Unit,
    onSelectEducationGrade: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The resolved selection and custom text only seed the remembered states below, because
    // rememberSaveable runs its initializer once per key. A later change to team.name under the
    // same id therefore does not reset the picker.
    val classNameState = resolveTeamProfileEditClassNameState(team.name)
    // Keying on team.id resets the menus and picker state when a different team is shown, and
    // rememberSaveable keeps them across configuration changes.
    val gradeMenuExpanded = rememberSaveable(team.id) { mutableStateOf(false) }
    val classMenuExpanded = rememberSaveable(team.id) { mutableStateOf(false) }
    val selectedClassName = rememberSaveable(team.id) {
        mutableStateOf(classNameState.selectedClassName)
    }
    val customClassName = rememberSaveable(team.id) {
        mutableStateOf(classNameState.customClassName)
    }

    // Runs when this enters composition and again only when team.id changes, not on every
    // recomposition. It binds the team first, then asks for that team's grades.
    LaunchedEffect(team.id) {
        onBindTeam(team)
        onLoadEducationGrades(team)
    }
    // Back is ignored while a save is in progress.
    BackHandler {
        if (!uiState.isSaving) {
            onBack()
        }
    }

    val teamTypeLabel = stringResource(
        if (team.teamType == TeamType.class_) {
            R.string.team_info_type_class
        } else {
            R.string.team_info_type_team
        }
    )
    // backEnabled disables the layout's own back control while saving, matching the system back
    // handler above.
    TeamInfoRelatedScreenLayout(
        title = stringResource(R.string.team_profile_edit_title, teamTypeLabel),
        onBack = onBack,
        backEnabled = !uiState.isSaving,
        modifier = modifier
    ) {
        // "__custom__" marks the free-text class name option.
        val finalName =
            if (team.teamType == TeamType.class_ && selectedClassName.value == "__custom__") {
                customClassName.value
            } else {
                uiState.name
            }
        // For a class with the custom option selected, the check uses the local custom text.
        // Otherwise it uses uiState.name, which picking a suggestion also updates through
        // onNameChange.
        val nameTooLong = isTeamProfileEditNameTooLong(finalName)
        // The too-long message depends on the team type, so classes and teams can be worded
        // differently.
        val nameTooLongMessage = teamProfileEditNameTooLongMessage(team.teamType)

        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = stringResource(
                    if (team.teamType == TeamType.class_) {
                        R.string.team_profile_edit_class_section
                    } else {
                        R.string.team_profile_edit_team_section
                    }
                ),
                style = MaterialTheme.typography.titleMedium,
                color = TiduanSemanticColor.textPrimary
            )
            // School, grade and class-name controls exist only for class-type teams; other teams
            // fall through to the plain name field.
            if (team.teamType == TeamType.class_) {
                OutlinedTextField(
                    value = uiState.schoolName,
                    onValueChange = onSchoolNameChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.team_profile_edit_school_name)) },
                    singleLine = true,
                    enabled = !uiState.isSaving
                )
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // The label joins the grade caption and the grade name with a full-width
                    // colon, falling back to the select-grade prompt when no grade matches. The
                    // button stays disabled while saving, while loading, or when the grade list is
                    // empty, so an empty list leaves the menu unopenable.
                    TiduanSecondaryButton(
                        text = "${stringResource(R.string.team_profile_edit_grade)}：${
                            uiState.selectedEducationGradeName()
                                ?: stringResource(R.string.team_profile_edit_select_grade)
                        }",
                        onClick = { gradeMenuExpanded.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !uiState.isSaving &&
                            !uiState.isLoadingGrades &&
                            uiState.educationGrades.isNotEmpty()
                    )
                    DropdownMenu(
                        expanded = gradeMenuExpanded.value,
                        onDismissRequest = { gradeMenuExpanded.value = false }
                    ) {
                        // Each item closes the menu, then reports the grade id, not its name. The
                        // label above resolves the name from that id.
                        uiState.educationGrades.forEach { grade ->
                            DropdownMenuItem(
                                text = { Text(grade.name) },
                                onClick = {
                                    gradeMenuExpanded.value = false
                                    onSelectEducationGrade(grade.id)
                                }
                            )
                        }
                    }
                }
                // While grades load, a loading card appears under the grade button, which is
                // disabled meanwhile.
                if (uiState.isLoadingGrades) {
                    TiduanLoadingCard(text = stringResource(R.string.team_profile_edit_loading_grades))
                }
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // When the sentinel is selected, a localized custom label is shown instead of
                    // the raw sentinel.
                    TiduanSecondaryButton(
                        text = "${stringResource(R.string.team_profile_edit_class_picker)}：${
                            if (selectedClassName.value == "__custom__") {
                                stringResource(R.string.team_profile_edit_custom_option)
                            } else {
                                selectedClassName.value
                            }
                        }",
                        onClick = { classMenuExpanded.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !uiState.isSaving
                    )
                    DropdownMenu(
                        expanded = classMenuExpanded.value,
                        onDismissRequest = { classMenuExpanded.value = false }
                    ) {
                        // A suggestion is both stored locally and pushed as the name, so the value
                        // that gets saved follows the picker.
                        TeamProfileEditClassNameSuggestions.forEach { suggestion ->
                            DropdownMenuItem(
                                text = { Text(suggestion) },
                                onClick = {
                                    classMenuExpanded.value = false
                                    selectedClassName.value = suggestion
                                    onNameChange(suggestion)
                                }
                            )
                        }
                        // Switching back to custom restores the custom text typed earlier. For
                        // example, type "Group A", pick a suggestion, then choose custom again:
                        // the name returns to "Group A" without retyping.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.team_profile_edit_custom_option)) },
                            onClick = {
                                classMenuExpanded.value = false
                                selectedClassName.value = "__custom__"
                                onNameChange(customClassName.value)
                            }
                        )
                    }
                }
                // Each keystroke updates the local custom text, so it survives switching options,
                // and also updates the shared name through onNameChange.
                if (selectedClassName.value == "__custom__") {
                    OutlinedTextField(
                        value = customClassName.value,
                        onValueChange = {
                            customClassName.value = it
                            onNameChange(it)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.team_profile_edit_custom_class_name)) },
                        singleLine = true,
                        enabled = !uiState.isSaving
                    )
                }
            } else {
                // Non-class teams edit uiState.name directly, with no local copy.
                OutlinedTextField(
                    value = uiState.name,
                    onValueChange = onNameChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.team_profile_edit_name)) },
                    singleLine = true,
                    enabled = !uiState.isSaving
                )
            }
            // The length error sits inside the card, under whichever name control is shown.
            if (nameTooLong) {
                Text(
                    text = nameTooLongMessage,
                    style = MaterialTheme.typography.bodySmall,
                    color = TiduanSemanticColor.error
                )
            }
        }
        // Any error from uiState shows in a card whose action calls onClearError to dismiss it.
        uiState.errorMessage?.let { error ->
            TiduanErrorCard(
                message = error,
                actionText = stringResource(R.string.team_info_error_dismiss),
                onAction = onClearError
            )
        }
        // Save needs both uiState.canSave and a name within the length limit. While saving, the
        // button shows the saving text and a loading indicator.
        TiduanPrimaryButton(
            text = if (uiState.isSaving) {
                stringResource(R.string.team_invite_settings_saving)
            } else {
                stringResource(R.string.team_invite_settings_save)
            },
            onClick = onSave,
            modifier = Modifier.fillMaxWidth(),
            enabled = uiState.canSave && !nameTooLong,
            loading = uiState.isSaving
        )
    }
}

/**
 * Returns the name of the first grade whose id equals selectedEducationGradeId, or null when none
 * matches, for example when the list is empty.
 */
private fun TeamProfileEditUiState.selectedEducationGradeName(): String? =
    educationGrades.firstOrNull { grade -> grade.id == selectedEducationGradeId }?.name
