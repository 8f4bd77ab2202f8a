/*
 * Jetpack Compose screens for managing team members: a list screen where each member row can offer
 * class-role editing, admin toggling and removal behind a confirmation dialog, and an edit screen
 * for one member's class role and student number. Both screens read a TeamView and a
 * TeamMemberManagementUiState and report user actions through callbacks, so the caller does the
 * actual work and passes back new state. The busy flag in uiState gates back navigation, buttons
 * and dialog actions while a request runs. Per-member ids in uiState decide which row shows a
 * spinner and whether the save button loads. Permission checks come from TeamView extensions, and
 * the admin action is further limited by the management mode.
 */
package com.elberia.tiduan.feature.teams

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanActionButtonVariant
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanConfirmationDialog
import com.elberia.tiduan.core.design.TiduanErrorCard
import com.elberia.tiduan.core.design.TiduanPrimaryButton
import com.elberia.tiduan.core.design.TiduanSelectablePill
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.team.TeamMemberClassRole
import com.elberia.tiduan.core.team.TeamMemberLimitTier
import com.elberia.tiduan.core.team.TeamMemberManagementMode
import com.elberia.tiduan.core.team.TeamMemberRole
import com.elberia.tiduan.core.team.TeamMemberView
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.canEditClassRole
import com.elberia.tiduan.core.team.canRemoveMember
import com.elberia.tiduan.core.team.canSetAdmin
import com.elberia.tiduan.core.team.classRoleDetailText
import com.elberia.tiduan.core.team.displayMembers
import com.elberia.tiduan.core.team.displayPermissionText
import com.elberia.tiduan.core.team.memberCount
import com.elberia.tiduan.core.team.teamDisplayName

/**
 * Lists every member with the actions the current user may take on them. The only local state is
 * the id of a member awaiting removal confirmation, and removal is requested from the caller only
 * after that dialog is confirmed.
 */
@Composable
fun TeamMemberManagementScreen(
    currentUserId: String,
    mode: TeamMemberManagementMode,
    team: TeamView,
    uiState: TeamMemberManagementUiState,
    onBack: () -> Unit,
    onClearError: () -> Unit,
    onEditClassRole: (TeamMemberView) -> Unit,
    onRemoveMember: (TeamMemberView) -> Unit,
    onSetMemberAdmin: (TeamMemberView, Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Id of the member whose removal is awaiting confirmation.
    var pendingRemovalMemberId by rememberSaveable(team.id) { mutableStateOf<String?>(null) }
    // The member is looked up again in the current team on each recomposition, so if the member
    // leaves team.members the result becomes null and the dialog closes on its own. Because the
    // saved id is keyed by team.id, showing a different team starts with no pending removal.
    val pendingRemovalMember = pendingRemovalMemberId?.let { id -> team.members.firstOrNull { it.id == id } }

    // System back is swallowed while busy, matching backEnabled on the layout's own back button.
    BackHandler {
        if (!uiState.isBusy) onBack()
    }

    if (pendingRemovalMember != null) {
        // Confirm clears the pending id before calling onRemoveMember, so the dialog closes at
        // once and progress shows on the row instead. Dismissing is ignored while busy, so the
        // dialog cannot be closed mid-request.
        TiduanConfirmationDialog(
            title = stringResource(R.string.team_member_management_remove_title),
            message = team.memberRemovalMessage(pendingRemovalMember),
            confirmText = stringResource(
                R.string.team_member_management_remove_confirm,
                pendingRemovalMember.teamDisplayName,
            ),
            cancelText = stringResource(R.string.team_info_cancel),
            onConfirm = {
                pendingRemovalMemberId = null
                onRemoveMember(pendingRemovalMember)
            },
            onDismiss = {
                if (!uiState.isBusy) pendingRemovalMemberId = null
            },
            confirmEnabled = !uiState.isBusy,
            dismissEnabled = !uiState.isBusy,
            confirmVariant = TiduanActionButtonVariant.Destructive,
        )
    }

    TeamInfoRelatedScreenLayout(
        title = stringResource(R.string.team_member_management_title),
        modifier = modifier,
        backEnabled = !uiState.isBusy,
        onBack = onBack,
    ) {
        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            // The instruction text differs for owner management and admin management.
            Text(
                text = stringResource(
                    if (mode == TeamMemberManagementMode.ownerManagement) {
                        R.string.team_member_management_instruction_owner
                    } else {
                        R.string.team_member_management_instruction_admin
                    },
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = TiduanSemanticColor.textSecondary,
            )
            // Shown only when the team has reached or passed its member limit.
            team.memberLimitNoticeText()?.let { notice ->
                Text(
                    text = notice,
                    style = MaterialTheme.typography.bodySmall,
                    color = TiduanSemanticColor.error,
                )
            }
        }
        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = stringResource(R.string.team_member_management_members_title),
                style = MaterialTheme.typography.titleMedium,
                color = TiduanSemanticColor.textPrimary,
            )
            team.displayMembers().forEachIndexed { index, member ->
                if (index > 0) {
                    HorizontalDivider()
                }
                // Admin toggling needs ownerManagement mode as well as canSetAdmin. Remove only
                // records the member id to open the dialog. The admin callback gets the opposite
                // of the current flag, so an admin gets false and a non-admin gets true.
                TeamMemberManagementRow(
                    canEditClassRole = team.canEditClassRole(currentUserId, member),
                    canRemove = team.canRemoveMember(currentUserId, member),
                    canSetAdmin = mode == TeamMemberManagementMode.ownerManagement &&
                        team.canSetAdmin(currentUserId, member),
                    isMutating = uiState.isMutating(member),
                    member = member,
                    onEditClassRole = { onEditClassRole(member) },
                    onRemove = { pendingRemovalMemberId = member.id },
                    onSetAdmin = { onSetMemberAdmin(member, !member.isAdmin) },
                    team = team,
                    uiState = uiState,
                )
            }
        }
        // Renders nothing when errorMessage is null.
        TeamMemberManagementError(
            errorMessage = uiState.errorMessage,
            onClearError = onClearError,
        )
    }
}

/**
 * Edits one member's class role and, for students, the student number. The form values live in
 * uiState, and this screen only shows them and forwards changes, binding and save to the caller.
 */
@Composable
fun TeamManagedMemberClassRoleEditScreen(
    member: TeamMemberView,
    team: TeamView,
    uiState: TeamMemberManagementUiState,
    onBack: () -> Unit,
    onBindMember: (TeamView, TeamMemberView) -> Unit,
    onClearError: () -> Unit,
    onClassRoleChange: (TeamMemberClassRole) -> Unit,
    onSave: () -> Unit,
    onStudentNumberChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on the member's class role and student number as well as both ids, so a refreshed
    // member with new values hands the team and member to onBindMember again, not only on first
    // show.
    LaunchedEffect(team.id, member.id, member.classRole, member.studentNumber) {
        onBindMember(team, member)
    }

    BackHandler {
        if (!uiState.isBusy) onBack()
    }

    TeamInfoRelatedScreenLayout(
        title = stringResource(R.string.team_member_management_edit_role_title),
        modifier = modifier,
        backEnabled = !uiState.isBusy,
        onBack = onBack,
    ) {
        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            TeamMemberSummary(
                member = member,
                team = team,
            )
            HorizontalDivider()
            Text(
                text = stringResource(R.string.team_current_member_class_role_label),
                style = MaterialTheme.typography.titleSmall,
                color = TiduanSemanticColor.textPrimary,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Teacher then student, each weighted equally so the two pills share the row
                // width.
                listOf(
                    TeamMemberClassRole.teacher,
                    TeamMemberClassRole.student,
                ).forEach { role ->
                    TiduanSelectablePill(
                        text = stringResource(
                            if (role == TeamMemberClassRole.teacher) {
                                R.string.team_create_join_class_role_teacher
                            } else {
                                R.string.team_create_join_class_role_student
                            },
                        ),
                        selected = uiState.classRole == role,
                        onClick = { onClassRoleChange(role) },
                        modifier = Modifier.weight(1f),
                        enabled = !uiState.isBusy,
                    )
                }
            }
            // The student number field appears only while the selected role is student.
            if (uiState.classRole == TeamMemberClassRole.student) {
                TeamClassStudentNumberInputRow(
                    studentNumber = uiState.studentNumber,
                    enabled = !uiState.isBusy,
                    onStudentNumberChange = onStudentNumberChange,
                )
            }
        }
        TeamMemberManagementError(
            errorMessage = uiState.errorMessage,
            onClearError = onClearError,
        )
        TiduanPrimaryButton(
            text = if (uiState.savingClassRoleMemberId == member.id) {
                stringResource(R.string.team_invite_settings_saving)
            } else {
                stringResource(R.string.team_invite_settings_save)
            },
            onClick = onSave,
            enabled = uiState.canSaveClassRole,
            loading = uiState.savingClassRoleMemberId == member.id,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * One member row: avatar, name and permission text, plus a trailing slot and an optional action
 * row underneath. Each permission flag is computed by the caller.
 */
@Composable
private fun TeamMemberManagementRow(
    canEditClassRole: Boolean,
    canRemove: Boolean,
    canSetAdmin: Boolean,
    isMutating: Boolean,
    member: TeamMemberView,
    onEditClassRole: () -> Unit,
    onRemove: () -> Unit,
    onSetAdmin: () -> Unit,
    team: TeamView,
    uiState: TeamMemberManagementUiState,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TeamMemberAvatar(member = member, size = 36.dp)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = member.teamDisplayName,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = team.displayPermissionText(member),
                    style = MaterialTheme.typography.bodySmall,
                    color = memberManagementPermissionColor(member),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            when {
                // Checked in order: a mutating member shows only a spinner, hiding the edit
                // button; otherwise the edit button if allowed; otherwise the plain detail text,
                // if any.
                isMutating -> CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                )
                canEditClassRole -> {
                    TextButton(
                        onClick = onEditClassRole,
                        enabled = !uiState.isBusy,
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                    ) {
                        // Falls back to a generic edit label when the member has no class-role
                        // detail text.
                        Text(
                            text = team.classRoleDetailText(member)
                                ?: stringResource(R.string.team_member_management_edit_role),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                else -> {
                    team.classRoleDetailText(member)?.let { detailText ->
                        Text(
                            text = detailText,
                            style = MaterialTheme.typography.bodySmall,
                            color = TiduanSemanticColor.textSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
        // The action row is left out when neither action is allowed. Its 48dp start padding equals
        // the 36dp avatar plus 12dp spacing, lining the buttons up under the name.
        if (canSetAdmin || canRemove) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 48.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (canSetAdmin) {
                    TextButton(
                        onClick = onSetAdmin,
                        enabled = !uiState.isBusy,
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                    ) {
                        Text(
                            text = stringResource(
                                if (member.isAdmin) {
                                    R.string.team_member_management_unset_admin
                                } else {
                                    R.string.team_member_management_set_admin
                                },
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                if (canRemove) {
                    TextButton(
                        onClick = onRemove,
                        enabled = !uiState.isBusy,
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                    ) {
                        Text(
                            text = stringResource(R.string.team_member_management_remove_action),
                            color = TiduanSemanticColor.error,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Owners and admins get the primary color for their permission text; everyone else gets
 * onSurfaceVariant.
 */
@Composable
private fun memberManagementPermissionColor(member: TeamMemberView): Color {
    return if (member.hasHighlightedMemberManagementPermission()) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
}

/**
 * Header for the edit screen, with a larger avatar than the list row and no line limit on the
 * permission text.
 */
@Composable
private fun TeamMemberSummary(
    member: TeamMemberView,
    team: TeamView,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TeamMemberAvatar(member = member, size = 40.dp)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                text = member.teamDisplayName,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = team.displayPermissionText(member),
                style = MaterialTheme.typography.bodySmall,
                color = TiduanSemanticColor.textSecondary,
            )
        }
    }
}

@Composable
private fun TeamMemberAvatar(
    member: TeamMemberView,
    size: Dp,
) {
    // Circular placeholder avatar with a faint outline, drawn at the size the caller passes.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Shows the first character of the display name in upper case, or nothing if the name is
        // empty. The 36dp list avatar falls on the titleSmall side of the check, the 40dp summary
        // avatar on the titleMedium side.
        Text(
            text = member.teamDisplayName.take(1).uppercase(),
            style = if (size <= 36.dp) {
                MaterialTheme.typography.titleSmall
            } else {
                MaterialTheme.typography.titleMedium
            },
            color = TiduanSemanticColor.textSecondary,
        )
    }
}

@Composable
private fun TeamClassStudentNumberInputRow(
    studentNumber: String,
    enabled: Boolean,
    onStudentNumberChange: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.team_create_join_student_number_label),
            style = MaterialTheme.typography.bodyMedium,
            color = TiduanSemanticColor.textSecondary,
        )
        // The number keyboard is only a hint and nothing is filtered, so any text typed or pasted
        // goes straight to onStudentNumberChange.
        OutlinedTextField(
            value = studentNumber,
            onValueChange = onStudentNumberChange,
            modifier = Modifier.weight(1f),
            enabled = enabled,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
    }
}

@Composable
private fun TeamMemberManagementError(
    errorMessage: String?,
    onClearError: () -> Unit,
) {
    // The dismiss action calls onClearError, and the card goes away once the caller sets
    // errorMessage to null.
    errorMessage?.let { message ->
        TiduanErrorCard(
            message = message,
            actionText = stringResource(R.string.team_info_error_dismiss),
            onAction = onClearError,
        )
    }
}

@Composable
private fun TeamView.memberLimitNoticeText(): String? {
    // No notice while below the limit; with a limit of 10, a count of 9 returns null and a count
    // of 10 shows the notice.
    if (memberCount < memberLimit) return null
    return stringResource(
        if (memberLimitTier == TeamMemberLimitTier.free) {
            R.string.team_member_management_limit_free
        } else {
            R.string.team_member_management_limit_vip
        },
    )
}

/**
 * True when this member is the target of a running removal, admin change or class-role save.
 */
private fun TeamMemberManagementUiState.isMutating(member: TeamMemberView): Boolean {
    return removingMemberId == member.id ||
        mutatingAdminMemberId == member.id ||
        savingClassRoleMemberId == member.id
}

/**
 * Builds the removal warning in code, inserting the member's display name and the container word
 * from memberManagementContainerName: after removal the member can no longer see this class's or
 * squad's check-in content.
 */
fun TeamView.memberRemovalMessage(member: TeamMemberView): String {
    val containerName = teamType.memberManagementContainerName()
    return "移除后，${member.teamDisplayName}将不能再查看这个${containerName}的打卡内容。"
}

fun TeamType.memberManagementContainerName(): String {
    // Only TeamType.class_ gets the word for class; every other team type gets the word for squad.
    return if (this == TeamType.class_) "班级" else "小队"
}

fun TeamMemberView.hasHighlightedMemberManagementPermission(): Boolean {
    // Owner role or the admin flag counts as highlighted, and memberManagementPermissionColor uses
    // this to pick the primary color.
    return role == TeamMemberRole.owner || isAdmin
}
