/*
 * Renders a settings form for two team flags: joining by invite code, and member check-in
 * management. The incoming team is passed to the caller through onBindTeam. The switches and the
 * save button then read only uiState and report changes through callbacks, so the caller owns all
 * form state. While uiState.isSaving is true, the switches and the back action are disabled.
 */
package com.elberia.tiduan.feature.teams

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanErrorCard
import com.elberia.tiduan.core.design.TiduanPrimaryButton
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.design.TiduanSwitch
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamView

@Composable
fun TeamInviteSettingsScreen(
    team: TeamView,
    uiState: TeamInviteSettingsUiState,
    onBack: () -> Unit,
    onBindTeam: (TeamView) -> Unit,
    onClearError: () -> Unit,
    onSave: () -> Unit,
    onToggleInviteJoinEnabled: (Boolean) -> Unit,
    onToggleMemberCheckinManagementEnabled: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on the id and both saved flags, so a different team or newly saved flags re-bind the
    // form; changes to other team fields do not re-run it.
    LaunchedEffect(team.id, team.inviteJoinEnabled, team.memberCheckinManagementEnabled) {
        onBindTeam(team)
    }

    // Back navigation is swallowed while a save is in progress
    BackHandler {
        if (!uiState.isSaving) {
            onBack()
        }
    }

    // A team whose teamType is TeamType.class_ gets the class wording, and every other type gets
    // the team wording; this label is placed into the first switch's text.
    val codeLabel = stringResource(
        if (team.teamType == TeamType.class_) R.string.team_info_class_code_label
        else R.string.team_info_team_code_label
    )
    val typeLabel = stringResource(
        if (team.teamType == TeamType.class_) R.string.team_info_type_class
        else R.string.team_info_type_team
    )

    // backEnabled mirrors the BackHandler guard above, so the on-screen back control is also inert
    // while saving.
    TeamInfoRelatedScreenLayout(
        title = stringResource(R.string.team_invite_settings_title, typeLabel),
        onBack = onBack,
        modifier = modifier,
        backEnabled = !uiState.isSaving
    ) {
        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            // The checked value comes from uiState rather than team, so an unsaved toggle shows at
            // once and team only changes after a save.
            TeamInviteSettingsSwitchRow(
                label = stringResource(R.string.team_invite_settings_toggle_label, codeLabel),
                checked = uiState.inviteJoinEnabled,
                onCheckedChange = onToggleInviteJoinEnabled,
                enabled = !uiState.isSaving
            )
            TeamInviteSettingsSwitchRow(
                label = stringResource(R.string.team_invite_settings_member_task_toggle_label),
                checked = uiState.memberCheckinManagementEnabled,
                onCheckedChange = onToggleMemberCheckinManagementEnabled,
                enabled = !uiState.isSaving
            )
        }
        // The error card exists only while errorMessage is non-null; nothing on this screen clears
        // it.
        uiState.errorMessage?.let { errorMessage ->
            TiduanErrorCard(message = errorMessage)
        }
        // Whether the button is enabled depends entirely on uiState.canSave, which the caller
        // computes; while saving, the button also shows its loading state.
        TiduanPrimaryButton(
            text = if (uiState.isSaving) {
                stringResource(R.string.team_invite_settings_saving)
            } else {
                stringResource(R.string.team_invite_settings_save)
            },
            onClick = onSave,
            modifier = Modifier.fillMaxWidth(),
            enabled = uiState.canSave,
            loading = uiState.isSaving
        )
    }
}

@Composable
private fun TeamInviteSettingsSwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the label column take all the width the switch leaves, which keeps the
        // switch at the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyLarge,
                color = TiduanSemanticColor.textPrimary
            )
        }
        TiduanSwitch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled
        )
    }
}
