/*
 * Compose screens that edit the current member's own entry in a team: one edits the nickname, the
 * other edits the class role and, for students, a student number. Each screen calls onBindMember
 * from a keyed effect so the edit state is seeded from the member it shows. It then renders its
 * form inside a shared scaffold that adds the error card and the save button. All values come from
 * TeamCurrentMemberEditUiState, and every edit goes out through a callback, so the caller owns the
 * state. While isSaving is true, the inputs, back navigation and the save button are all held
 * still.
 */
package com.elberia.tiduan.feature.teams

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanErrorCard
import com.elberia.tiduan.core.design.TiduanPrimaryButton
import com.elberia.tiduan.core.design.TiduanSelectablePill
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.team.TeamMemberClassRole
import com.elberia.tiduan.core.team.TeamMemberView
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamView

@Composable
fun TeamCurrentMemberNicknameEditScreen(
    member: TeamMemberView,
    team: TeamView,
    uiState: TeamCurrentMemberEditUiState,
    onBack: () -> Unit,
    onBindMember: (TeamView, TeamMemberView) -> Unit,
    onClearError: () -> Unit,
    onNicknameChange: (String) -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on team id, member id and displayName, so onBindMember runs on first composition and
    // again only when one of these changes, such as a new member object with a different
    // displayName; recompositions caused by typing do not re-run it.
    LaunchedEffect(team.id, member.id, member.displayName) {
        onBindMember(team, member)
    }
    // The title is formatted with the team's type label, so a class and a team read differently.
    val title = stringResource(R.string.team_current_member_nickname_title, team.typeDisplayName())
    TeamCurrentMemberEditScaffold(
        title = title,
        uiState = uiState,
        onBack = onBack,
        onClearError = onClearError,
        onSave = onSave,
        modifier = modifier,
    ) {
        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            // The field shows uiState.nickname, the pending edit, not member.displayName; it is
            // disabled during a save so the text cannot change while it is being sent.
            OutlinedTextField(
                value = uiState.nickname,
                onValueChange = onNicknameChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !uiState.isSaving,
                label = { Text(stringResource(R.string.team_current_member_nickname_label)) },
                singleLine = true,
            )
            // The personal name comes from member.user.name and is shown read-only, next to the
            // editable nickname.
            TeamCurrentMemberInfoRow(
                label = stringResource(R.string.team_current_member_personal_name_label),
                value = member.user.name,
            )
            Text(
                text = stringResource(R.string.team_current_member_nickname_hint, team.typeDisplayName()),
                style = MaterialTheme.typography.bodySmall,
                color = TiduanSemanticColor.textSecondary,
            )
        }
    }
}

@Composable
fun TeamCurrentMemberClassRoleEditScreen(
    member: TeamMemberView,
    team: TeamView,
    uiState: TeamCurrentMemberEditUiState,
    onBack: () -> Unit,
    onBindMember: (TeamView, TeamMemberView) -> Unit,
    onClearError: () -> Unit,
    onClassRoleChange: (TeamMemberClassRole) -> Unit,
    onSave: () -> Unit,
    onStudentNumberChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on classRole and studentNumber as well, so an outside change to either value binds the
    // member again.
    LaunchedEffect(team.id, member.id, member.classRole, member.studentNumber) {
        onBindMember(team, member)
    }
    val title = stringResource(R.string.team_current_member_class_role_title, team.typeDisplayName())
    TeamCurrentMemberEditScaffold(
        title = title,
        uiState = uiState,
        onBack = onBack,
        onClearError = onClearError,
        onSave = onSave,
        modifier = modifier,
    ) {
        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = stringResource(R.string.team_current_member_class_role_label),
                style = MaterialTheme.typography.titleSmall,
                color = TiduanSemanticColor.textPrimary,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only teacher and student are offered, in that order; each pill has weight 1f, so
                // the two split the row evenly.
                listOf(
                    TeamMemberClassRole.teacher,
                    TeamMemberClassRole.student,
                ).forEach { role ->
                    val label = if (role == TeamMemberClassRole.teacher) {
                        stringResource(R.string.team_create_join_class_role_teacher)
                    } else {
                        stringResource(R.string.team_create_join_class_role_student)
                    }
                    TiduanSelectablePill(
                        text = label,
                        selected = uiState.classRole == role,
                        onClick = { onClassRoleChange(role) },
                        modifier = Modifier.weight(1f),
                        enabled = !uiState.isSaving,
                    )
                }
            }
            // The student number field exists only while the pending role is student; the number
            // keyboard is just a hint, and this code does not filter the input.
            if (uiState.classRole == TeamMemberClassRole.student) {
                OutlinedTextField(
                    value = uiState.studentNumber,
                    onValueChange = onStudentNumberChange,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !uiState.isSaving,
                    label = { Text(stringResource(R.string.team_current_member_student_number_label)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            }
        }
    }
}

/**
 * Shared frame for both editors: it gates back navigation on isSaving, places the caller's content
 * first, then an optional error card, then the save button.
 */
@Composable
private fun TeamCurrentMemberEditScaffold(
    title: String,
    uiState: TeamCurrentMemberEditUiState,
    onBack: () -> Unit,
    onClearError: () -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // System back is swallowed while a save is in progress.
    BackHandler {
        if (!uiState.isSaving) {
            onBack()
        }
    }
    // backEnabled mirrors the BackHandler check above, so the top-bar back and system back are
    // both blocked during a save.
    TeamInfoRelatedScreenLayout(
        title = title,
        onBack = onBack,
        backEnabled = !uiState.isSaving,
        modifier = modifier,
    ) {
        content()
        // The error card appears only when errorMessage is non-null; its dismiss action calls
        // onClearError, which is expected to null the message and remove the card.
        uiState.errorMessage?.let { message ->
            TiduanErrorCard(
                message = message,
                actionText = stringResource(R.string.team_info_error_dismiss),
                onAction = onClearError,
            )
        }
        // Whether saving is allowed comes from uiState.canSave, which the state computes, not this
        // screen. While saving, the button shows the saving label and a loading indicator.
        TiduanPrimaryButton(
            text = if (uiState.isSaving) {
                stringResource(R.string.team_invite_settings_saving)
            } else {
                stringResource(R.string.team_invite_settings_save)
            },
            onClick = onSave,
            modifier = Modifier.fillMaxWidth(),
            enabled = uiState.canSave,
            loading = uiState.isSaving,
        )
    }
}

@Composable
private fun TeamCurrentMemberInfoRow(label: String, value: String) {
    // Label and value each take weight 1f, so each gets half the row and is cut to one ellipsized
    // line; the value is end-aligned to sit at the right edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = TiduanSemanticColor.textSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color = TiduanSemanticColor.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.End,
        )
    }
}

@Composable
private fun TeamView.typeDisplayName(): String {
    // Only TeamType.class_ gets the class label; every other team type falls back to the team
    // label. This must be @Composable because stringResource reads the composition's resources.
    return stringResource(
        if (teamType == TeamType.class_) {
            R.string.team_info_type_class
        } else {
            R.string.team_info_type_team
        },
    )
}
