/*
 * Renders a screen for handing a team's creator role to another member. It lists every member
 * except the current user, asks for confirmation in a dialog, and only then calls onTransfer. The
 * selection is kept as a saved member id and resolved against the current candidate list, so the
 * dialog shows only while that id matches a listed member. While uiState.isTransferring is set,
 * back navigation, dialog buttons and row taps are all disabled, and transferringMemberId puts a
 * spinner on one row. The extension helpers at the bottom build each row's badges, detail lines
 * and avatar glyph, plus labels that depend on the team type.
 */
package com.elberia.tiduan.feature.teams

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanBadge
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanConfirmationDialog
import com.elberia.tiduan.core.design.TiduanErrorCard
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.team.TeamMemberClassRole
import com.elberia.tiduan.core.team.TeamMemberView
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.teamDisplayName

@Composable
fun TeamTransferScreen(
    currentUserId: String,
    team: TeamView,
    uiState: TeamTransferUiState,
    onBack: () -> Unit,
    onClearError: () -> Unit,
    onTransfer: (TeamMemberView) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on team.id, so the selection resets when another team is shown and survives
    // configuration changes; only the id is stored, never the member object.
    var selectedMemberId by rememberSaveable(team.id) { mutableStateOf<String?>(null) }
    // Recomputed only when the team id, member list or current user changes, not on every uiState
    // update.
    val candidates = remember(team.id, team.members, currentUserId) {
        team.transferCandidates(currentUserId)
    }
    // If the selected member drops out of the candidates, this becomes null and the dialog closes
    // by itself.
    val selectedMember = candidates.firstOrNull { it.id == selectedMemberId }
    val containerName = team.teamType.transferContainerName()

    // Back navigation is ignored while a transfer is in progress.
    BackHandler {
        if (!uiState.isTransferring) onBack()
    }

    // Confirming clears the selection before calling onTransfer, so the dialog closes at once and
    // progress moves to the row spinner; dismissing is ignored while a transfer runs.
    selectedMember?.let { member ->
        TiduanConfirmationDialog(
            title = stringResource(R.string.team_transfer_confirm_title, containerName),
            message = team.teamType.transferConfirmationMessage(),
            confirmText = stringResource(R.string.team_transfer_confirm_button, member.teamDisplayName),
            onConfirm = {
                selectedMemberId = null
                onTransfer(member)
            },
            onDismiss = { if (!uiState.isTransferring) selectedMemberId = null },
            cancelText = stringResource(R.string.team_info_cancel),
            confirmEnabled = !uiState.isTransferring,
            dismissEnabled = !uiState.isTransferring
        )
    }

    // backEnabled disables the layout's own back action during a transfer, matching the system
    // back guard above.
    TeamInfoRelatedScreenLayout(
        title = stringResource(R.string.team_transfer_title, containerName),
        onBack = onBack,
        modifier = modifier,
        backEnabled = !uiState.isTransferring,
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = stringResource(R.string.team_transfer_candidates_title),
                style = MaterialTheme.typography.titleMedium,
                color = TiduanSemanticColor.textPrimary
            )
            // Also reached when the only member is the current user, since that user is filtered
            // out of the candidates.
            if (candidates.isEmpty()) {
                Text(
                    text = stringResource(R.string.team_transfer_empty),
                    style = MaterialTheme.typography.bodyMedium,
                    color = TiduanSemanticColor.textSecondary
                )
            } else {
                TiduanCard(
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Column {
                        // Dividers go only between rows, so three candidates get two dividers.
                        candidates.forEachIndexed { index, member ->
                            if (index > 0) {
                                HorizontalDivider(
                                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f)
                                )
                            }
                            // A tap only records the member id; the transfer itself starts from
                            // the dialog's confirm action.
                            TeamTransferMemberRow(
                                member = member,
                                isTransferring = uiState.isTransferring,
                                transferringMemberId = uiState.transferringMemberId,
                                onClick = { selectedMemberId = member.id }
                            )
                        }
                    }
                }
            }
        }

        // The error card sits below the list and holds no local state; dismissing it delegates to
        // onClearError.
        uiState.errorMessage?.let { errorMessage ->
            TiduanErrorCard(
                message = errorMessage,
                actionText = stringResource(R.string.team_info_error_dismiss),
                onAction = onClearError
            )
        }
    }
}

/**
 * Draws one candidate row: a circular initial, the name with badges, detail lines, and a fixed
 * 20dp slot at the end for the progress spinner.
 */
@Composable
private fun TeamTransferMemberRow(
    isTransferring: Boolean,
    member: TeamMemberView,
    onClick: () -> Unit,
    transferringMemberId: String?
) {
    // A pending-deletion member can never be picked, and while any transfer runs no row accepts
    // taps.
    val clickable = !member.user.isPendingDeletion && !isTransferring
    // Keyed on the member value, so badges and detail lines are rebuilt only when that member
    // changes.
    val content = remember(member) { member.transferRowContent() }
    // Pending deletion wins over the transfer state: such a row stays at 0.48 even while
    // transferring.
    val alpha = when {
        member.user.isPendingDeletion -> 0.48f
        isTransferring -> 0.68f
        else -> 1f
    }
    // The click area covers the whole row including padding; alpha is applied last, so it fades
    // only the drawn content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = clickable, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .alpha(alpha),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.25f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = member.transferAvatarGlyph(),
                style = MaterialTheme.typography.titleMedium,
                color = TiduanSemanticColor.textSecondary
            )
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = member.teamDisplayName,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                content.badgeTexts.forEach { label ->
                    val subdued = member.user.isPendingDeletion || label == TeamTransferPendingDeletionBadge
                    TeamTransferMemberBadge(
                        label = label,
                        subdued = subdued
                    )
                }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                content.detailLines.forEach { text ->
                    Text(
                        text = text,
                        style = MaterialTheme.typography.bodySmall,
                        color = TiduanSemanticColor.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        // Only the matching row shows the spinner; every other row reserves an equal 20dp spacer,
        // so the text column keeps the same width when the spinner appears.
        if (transferringMemberId == member.id) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp
            )
        } else {
            Spacer(modifier = Modifier.size(20.dp))
        }
    }
}

@Composable
private fun TeamTransferMemberBadge(
    label: String,
    subdued: Boolean
) {
    // Both colour choices use alpha 0.72, so subdued and normal badges differ only in base colour.
    val containerColor = if (subdued) {
        TiduanSemanticColor.surfaceMuted.copy(alpha = 0.72f)
    } else {
        MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.72f)
    }
    val contentColor = if (subdued) {
        TiduanSemanticColor.textSecondary
    } else {
        MaterialTheme.colorScheme.onSecondaryContainer
    }
    TiduanBadge(
        text = label,
        containerColor = containerColor,
        contentColor = contentColor
    )
}

/**
 * Compares the trimmed id with member.user.id, not member.id: " u1 " removes the member whose user
 * id is "u1". A blank id filters nothing and returns every member.
 */
fun TeamView.transferCandidates(
    currentUserId: String
): List<TeamMemberView> {
    val normalizedCurrentUserId = currentUserId.trim()
    if (normalizedCurrentUserId.isEmpty()) {
        return members
    }
    return members.filterNot { it.user.id == normalizedCurrentUserId }
}

fun TeamType.transferContainerName(): String {
    // The unknown type shares the team label; only class_ gets its own label.
    return when (this) {
        TeamType.team,
        TeamType.unknown -> TeamTransferTeamLabel

        TeamType.class_ -> TeamTransferClassLabel
    }
}

/**
 * Builds the dialog body by embedding the container name in a fixed string rather than a string
 * resource.
 */
fun TeamType.transferConfirmationMessage(): String {
    val containerName = transferContainerName()
    return "转让后，对方会成为新的创建人，你将继续留在${containerName}中并成为管理员。"
}

/**
 * Bundles both lists so a row can remember them together in a single call.
 */
internal fun TeamMemberView.transferRowContent(): TeamTransferMemberRowContent {
    return TeamTransferMemberRowContent(
        badgeTexts = transferBadgeTexts(),
        detailLines = transferDetailLines()
    )
}

/**
 * Badges come in a fixed order: admin, then class role, then pending deletion. An admin teacher
 * pending deletion gets three badges in that order; any other class role adds no badge.
 */
fun TeamMemberView.transferBadgeTexts(): List<String> {
    return buildList {
        if (isAdmin) {
            add(TeamTransferAdminBadge)
        }
        when (classRole) {
            TeamMemberClassRole.teacher -> add(TeamTransferTeacherBadge)
            TeamMemberClassRole.student -> add(TeamTransferStudentBadge)
            else -> Unit
        }
        if (user.isPendingDeletion) {
            add(TeamTransferPendingDeletionBadge)
        }
    }
}

/**
 * The account name is added only when a displayName is set. The student number is trimmed and
 * skipped if blank, and the email always comes last. With displayName "A" and studentNumber " 123
 * ", the result is user.name, the labelled "123", then the email.
 */
fun TeamMemberView.transferDetailLines(): List<String> {
    val lines = buildList {
        if (displayName != null) {
            add(user.name)
        }
        val studentNumber = studentNumber?.trim()
        if (!studentNumber.isNullOrEmpty()) {
            add("学号 $studentNumber")
        }
        add(user.email)
    }
    return lines
}

/**
 * Uppercases the first character of teamDisplayName, which can give more than one character for
 * some letters; an empty name falls back to the fixed glyph.
 */
private fun TeamMemberView.transferAvatarGlyph(): String {
    return teamDisplayName
        .firstOrNull()
        ?.toString()
        ?.uppercase()
        ?: "人"
}

/**
 * Fixed label texts shown in titles, messages and badges.
 */
private const val TeamTransferTeamLabel = "小队"
private const val TeamTransferClassLabel = "班级"
private const val TeamTransferAdminBadge = "管理员"
private const val TeamTransferTeacherBadge = "老师"
private const val TeamTransferStudentBadge = "学生"
/**
 * Also compared by value when rows render, so changing this text changes which badges are drawn
 * subdued.
 */
private const val TeamTransferPendingDeletionBadge = "账号待删除"
