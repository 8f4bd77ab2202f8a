/*
 * Renders one team's info page from three view models. The team info model holds leave/delete
 * progress, completion and errors, while the plan and task list models hold preview sections
 * loaded by team id. Saveable local state tracks the open invite dialog and whether the
 * leave/delete confirmation is showing. Ownership, check-in management rights and the viewer's
 * member record come from team and currentUserId, and they decide which rows and actions appear.
 * All navigation goes out through onNavigate with a surface key, and a finished leave or delete
 * ends in onTeamGone.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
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
import com.elberia.tiduan.core.design.TiduanErrorCard
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.canManageCheckIns
import com.elberia.tiduan.core.team.currentMemberFor
import com.elberia.tiduan.core.team.isOwnedBy
import com.elberia.tiduan.core.team.memberManagementMode
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView
import com.elberia.tiduan.core.tiduan.TiduanEntitlementView
import com.elberia.tiduan.core.tiduan.tiduanTeamMembershipDisplayText

/**
 * The team info page: the team, its members, the invite, VIP, the plans and tasks, my membership,
 * the editors the viewer may open, and leaving or deleting the team.
 */
@Composable
internal fun TeamInfoScreen(
    team: TeamView,
    currentUserId: String,
    teamEntitlement: TiduanEntitlementView?,
    onBack: () -> Unit,
    onNavigate: (TeamCheckInSurfaceKey) -> Unit,
    onSelectMember: (String?) -> Unit,
    onEditTask: (TiduanCheckInTaskView) -> Unit,
    onSelectTask: (TiduanCheckInTaskView) -> Unit,
    onEditPlan: (TiduanCheckInPlanView) -> Unit,
    onTeamGone: () -> Unit,
    viewModel: TeamInfoViewModel = hiltViewModel(),
    planViewModel: TeamPlanListViewModel = hiltViewModel(),
    taskViewModel: TeamTaskListViewModel = hiltViewModel(),
) {
    // Each flow is collected only while the lifecycle is at least started, so updates pause while
    // the screen is in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val planState by planViewModel.uiState.collectAsStateWithLifecycle()
    val taskState by taskViewModel.uiState.collectAsStateWithLifecycle()
    // Both pieces of local state are keyed on team.id, so a dialog or confirmation opened for one
    // team starts empty when the screen shows another team; rememberSaveable keeps them across
    // recreation.
    var inviteDialogState by rememberSaveable(team.id) { mutableStateOf<TeamInviteDialogState?>(null) }
    var confirmLeaveOrDelete by rememberSaveable(team.id) { mutableStateOf(false) }
    val isOwner = team.isOwnedBy(currentUserId)
    val canManage = team.canManageCheckIns(currentUserId)
    // When this is null, the nickname and class role rows below are left out.
    val currentMember = team.currentMemberFor(currentUserId)
    // This label feeds the page title, the confirmation texts, the action button and several row
    // labels. TeamType.class_ reads as class, and every other type reads as team.
    val typeLabel = stringResource(if (team.teamType == TeamType.class_) R.string.team_info_type_class else R.string.team_info_type_team)

    // Runs on first composition and again whenever team.id changes. The refresh callbacks further
    // down call the same loaders with force = true.
    LaunchedEffect(team.id) {
        planViewModel.loadPreview(team.id)
        taskViewModel.loadPreview(team.id)
    }
    // Keyed on completedTeamId, so it runs only when that value changes. The completion is
    // consumed before onTeamGone, so the view model has been told first, before the screen is
    // left.
    LaunchedEffect(state.completedTeamId) {
        if (state.completedTeamId != null) {
            viewModel.consumeCompletion()
            onTeamGone()
        }
    }
    // The invite dialog is shown while inviteDialogState is non-null; dismissing it sets the state
    // back to null.
    inviteDialogState?.let { dialogState ->
        TeamInviteDialog(
            currentUserId = currentUserId,
            dialogState = dialogState,
            onDismiss = { inviteDialogState = null },
            onOpenInviteSettings = if (isOwner) {
                {
                    // Cleared before navigating; without this the saved dialog state would still
                    // be set, and the dialog would show again when this screen returns.
                    inviteDialogState = null
                    onNavigate(TeamCheckInSurfaceKey.InviteSettings)
                }
            } else {
                // A null callback leaves the invite settings link out of the dialog for anyone who
                // is not the owner.
                null
            },
            team = team,
        )
    }
    // Owners are asked to confirm a delete and everyone else a leave. onConfirm hides the dialog
    // before starting the request, so progress then shows on the action button at the bottom.
    // While isMutating is true, both dialog buttons are disabled and outside dismissal is ignored.
    if (confirmLeaveOrDelete) {
        TiduanConfirmationDialog(
            title = if (isOwner) "删除$typeLabel" else "退出$typeLabel",
            message = if (isOwner) "删除后所有成员都将无法查看这个$typeLabel，确定删除吗？" else "退出后将不能再查看这个$typeLabel 的打卡内容，确定退出吗？",
            confirmText = if (isOwner) "删除" else "退出",
            onConfirm = {
                confirmLeaveOrDelete = false
                if (isOwner) viewModel.deleteTeam(team.id) else viewModel.leaveTeam(team.id)
            },
            onDismiss = { if (!state.isMutating) confirmLeaveOrDelete = false },
            cancelText = stringResource(R.string.team_info_cancel),
            confirmEnabled = !state.isMutating,
            dismissEnabled = !state.isMutating,
            confirmVariant = TiduanActionButtonVariant.Destructive,
        )
    }

    // Back is blocked while a leave or delete is running, through both the bar button and system
    // back.
    TeamInfoRelatedScreenLayout(
        title = "${typeLabel}信息",
        onBack = onBack,
        backEnabled = !state.isMutating,
    ) {
        // The school name shows only when it is non-blank, and the grade only when present. The
        // invite code label uses class wording for class_ teams and team wording otherwise.
        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            Text(team.name, color = TiduanSemanticColor.textPrimary, style = MaterialTheme.typography.titleLarge)
            team.schoolName?.takeIf { it.isNotBlank() }?.let { Text(it, color = TiduanSemanticColor.textSecondary) }
            team.educationGrade?.let { Text(it.name, color = TiduanSemanticColor.textSecondary) }
            Text(
                text = "${stringResource(if (team.teamType == TeamType.class_) R.string.team_info_class_code_label else R.string.team_info_team_code_label)} ${team.inviteCode}",
                color = TiduanSemanticColor.textSecondary,
            )
        }
        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.team_member_management_members_title), color = TiduanSemanticColor.textPrimary, style = MaterialTheme.typography.titleMedium)
            // Grid entries are split into rows of TeamInfoMemberGridColumnCount. Every cell has
            // weight 1, so a short last row stretches its cells. For example, with a count of 4
            // and 6 entries, the rows hold 4 and 2 cells, and each of the last two takes half the
            // width.
            val grid = team.teamInfoMemberGridState(currentUserId = currentUserId)
            grid.expandedEntries.chunked(TeamInfoMemberGridColumnCount).forEach { row ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { entry ->
                        when (entry) {
                            is TeamInfoMemberGridEntry.Member -> Column(modifier = Modifier.weight(1f)) {
                                Text(entry.member.teamInfoGridDisplayName(), color = TiduanSemanticColor.textPrimary, maxLines = 1)
                                entry.member.teamInfoGridPermissionBadgeText()?.let { Text(it, color = TiduanSemanticColor.highlight, style = MaterialTheme.typography.labelSmall) }
                                entry.member.teamInfoGridSubtitleText()?.let { Text(it, color = TiduanSemanticColor.textSecondary, style = MaterialTheme.typography.labelSmall) }
                            }
                            is TeamInfoMemberGridEntry.Action -> Text(
                                text = "${entry.action.avatarGlyph()} ${stringResource(entry.action.labelRes())}",
                                modifier = Modifier
                                    .weight(1f)
                                    .clickable {
                                        // Invite opens the dialog in place with state built from
                                        // the team. Both management actions lead to the same
                                        // member management page.
                                        when (entry.action) {
                                            TeamInfoMemberGridAction.Invite -> inviteDialogState = team.inviteDialogState()
                                            TeamInfoMemberGridAction.AdminRemoval,
                                            TeamInfoMemberGridAction.OwnerManagement -> onNavigate(TeamCheckInSurfaceKey.MemberManagement)
                                        }
                                    },
                                color = TiduanSemanticColor.highlight,
                            )
                        }
                    }
                }
            }
        }
        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            // The VIP row is always shown, whatever the viewer's role, and opens the team
            // membership page.
            TeamInfoRow(label = "VIP", value = tiduanTeamMembershipDisplayText(teamEntitlement)) {
                onNavigate(TeamCheckInSurfaceKey.TeamMembership)
            }
            if (currentMember != null) {
                TeamInfoRow(label = stringResource(R.string.team_current_member_nickname_label), value = currentMember.displayName.orEmpty()) {
                    onNavigate(TeamCheckInSurfaceKey.CurrentMemberNickname)
                }
                if (team.teamType == TeamType.class_) {
                    // The class role row shows no value and only appears for class_ teams.
                    TeamInfoRow(label = stringResource(R.string.team_current_member_class_role_label), value = "") {
                        onNavigate(TeamCheckInSurfaceKey.CurrentMemberClassRole)
                    }
                }
            }
            if (canManage) {
                // Profile editing needs canManageCheckIns, while invite settings and transfer need
                // ownership, so a manager who is not the owner sees only this one.
                TeamInfoRow(label = stringResource(R.string.team_profile_edit_title, typeLabel), value = "") {
                    onNavigate(TeamCheckInSurfaceKey.TeamProfileEdit)
                }
            }
            if (isOwner) {
                TeamInfoRow(label = stringResource(R.string.team_invite_settings_title, typeLabel), value = "") {
                    onNavigate(TeamCheckInSurfaceKey.InviteSettings)
                }
                TeamInfoRow(label = stringResource(R.string.team_transfer_title, typeLabel), value = "") {
                    onNavigate(TeamCheckInSurfaceKey.TeamTransfer)
                }
            }
            // Shown whenever memberManagementMode gives a non-null result for the viewer,
            // independent of the owner and manager checks above.
            if (team.memberManagementMode(currentUserId) != null) {
                TeamInfoRow(label = stringResource(R.string.team_member_management_title), value = "") {
                    // The selected member is set to null before the page opens, so it does not
                    // open on a member chosen earlier.
                    onSelectMember(null)
                    onNavigate(TeamCheckInSurfaceKey.MemberManagement)
                }
            }
        }
        // The plan and task previews each read their own view model's state. Refresh forces a
        // reload for this team, and the open-all actions navigate to the full list pages.
        TeamPlanPreviewSection(
            currentUserId = currentUserId,
            team = team,
            uiState = planState.preview,
            onEditPlan = onEditPlan,
            onOpenAllPlans = { onNavigate(TeamCheckInSurfaceKey.PlanList) },
            onRefresh = { planViewModel.loadPreview(team.id, force = true) },
        )
        TeamTaskPreviewSection(
            currentUserId = currentUserId,
            team = team,
            uiState = taskState.preview,
            onEditTask = onEditTask,
            onOpenAllTasks = { onNavigate(TeamCheckInSurfaceKey.TaskList) },
            onRefresh = { taskViewModel.loadPreview(team.id, force = true) },
            onSelectTask = onSelectTask,
        )
        // The error card appears only while errorMessage is set. Its action is remembered per
        // viewModel, so the same callback instance survives recomposition.
        state.errorMessage?.let { message ->
            TiduanErrorCard(
                message = message,
                actionText = stringResource(R.string.team_info_error_dismiss),
                onAction = remember(viewModel) { TeamInfoClearErrorAction(viewModel) },
            )
        }
        // This button only opens the confirmation; the request itself starts from the dialog. It
        // is disabled and shows loading while isMutating is true, which stops a second request
        // from starting.
        TiduanDetailActionButton(
            text = if (isOwner) "删除$typeLabel" else "退出$typeLabel",
            onClick = { confirmLeaveOrDelete = true },
            modifier = Modifier.fillMaxWidth(),
            variant = TiduanActionButtonVariant.Destructive,
            enabled = !state.isMutating,
            isLoading = state.isMutating,
        )
    }
}

/**
 * A single tappable row: the label takes the remaining width through its weight, followed by the
 * value and a trailing arrow. clickable comes before padding, so the vertical padding is part of
 * the touch target.
 */
@Composable
private fun TeamInfoRow(label: String, value: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = TiduanSemanticColor.textPrimary)
        Text(value, color = TiduanSemanticColor.textSecondary)
        // Drawn even when value is empty, so rows without a value still show the arrow.
        Text(" >", color = TiduanSemanticColor.textSecondary)
    }
}
