/*
 * Compose pieces for a team check-in screen, built around a record card that layers a cover image
 * or placeholder, a gradient scrim, a member header, a score block, an optional note and a time
 * row with an overflow menu. All display data arrives precomputed in
 * TeamCheckInRecordCardPresentation, and its can* flags decide which menu entries exist.
 * TeamCheckInRecordRow owns the menu and dialog flags and passes only confirmed choices to its
 * callbacks. A menu item closes the menu and raises one dialog flag, and that dialog's confirm
 * button clears the flag before calling the outer callback. The task participant card wraps the
 * record row with a name and status header and supplies task-specific removal wording.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DirectionsRun
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanActionButtonVariant
import com.elberia.tiduan.core.design.TiduanComponentToken
import com.elberia.tiduan.core.design.TiduanConfirmationDialog
import com.elberia.tiduan.core.design.TiduanDetailActionButton
import com.elberia.tiduan.core.design.TiduanEmptyState
import com.elberia.tiduan.core.design.TiduanPalette
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordTargetView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import com.elberia.tiduan.core.tiduan.TiduanReportReason
import com.elberia.tiduan.feature.profile.ProfileRecordTargetLeading
import com.elberia.tiduan.feature.profile.profileRecordTargetRowsPresentation

/**
 * Renders one target of a record as a leading marker beside a title and subtitle, reusing the
 * profile screen's presentation mapping for a single-item list.
 */
@Composable
fun TeamCheckInTargetRow(
    record: TiduanExerciseRecordView,
    target: TiduanExerciseRecordTargetView
) {
    // The mapping is given a one-element list, so firstOrNull takes that target's row. If the
    // mapping yields nothing, the composable returns early and draws nothing, with no empty
    // placeholder.
    val targetPresentation = profileRecordTargetRowsPresentation(record, listOf(target)).firstOrNull() ?: return
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = if (target.checkinTaskId == null) Alignment.Top else Alignment.CenterVertically
    ) {
        ProfileRecordTargetLeading(targetPresentation)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(
                text = targetPresentation.title,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                color = TiduanSemanticColor.textPrimary
            )
            Text(
                text = targetPresentation.subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = TiduanSemanticColor.textSecondary
            )
        }
    }
}

/**
 * Record card with its own dialogs. The caller supplies the data and the final actions, and this
 * composable decides which dialog is showing and when to call each callback.
 */
@Composable
fun TeamCheckInRecordRow(
    coverUrl: String?,
    presentation: TeamCheckInRecordCardPresentation,
    onClick: () -> Unit,
    onDeleteRecord: () -> Unit,
    onRemoveOwnRecordTarget: () -> Unit,
    onRemoveRecordTarget: () -> Unit,
    onReportRecord: (reason: TiduanReportReason) -> Unit,
    onWithdrawReport: () -> Unit,
    removeTargetMessage: String,
    removeTargetTitle: String
) {
    // Every UI flag is keyed by recordId, so a card recycled for another record starts with all
    // flags closed. The flags also survive configuration changes because they use
    // rememberSaveable.
    var menuExpanded by rememberSaveable(presentation.recordId) { mutableStateOf(false) }
    var showDeleteDialog by rememberSaveable(presentation.recordId) { mutableStateOf(false) }
    var showReportDialog by rememberSaveable(presentation.recordId) { mutableStateOf(false) }
    var showWithdrawDialog by rememberSaveable(presentation.recordId) { mutableStateOf(false) }
    var showSelfReportMessage by rememberSaveable(presentation.recordId) { mutableStateOf(false) }
    var showRemoveTargetDialog by rememberSaveable(presentation.recordId) { mutableStateOf(false) }
    // The delete dialog offers two exits: the destructive button calls onDeleteRecord, and the
    // text button calls onRemoveOwnRecordTarget. Both clear the flag first, so the dialog is gone
    // even if the callback changes the list.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = {},
            text = {},
            confirmButton = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    TiduanDetailActionButton(
                        text = "删除打卡和记录",
                        onClick = {
                            showDeleteDialog = false
                            onDeleteRecord()
                        },
                        variant = TiduanActionButtonVariant.Destructive
                    )
                    TextButton(
                        onClick = {
                            showDeleteDialog = false
                            onRemoveOwnRecordTarget()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                    ) {}
                }
            }
        )
    }
    // The report dialog passes the chosen reason straight to onReportRecord after closing itself.
    // Dismissing it sends nothing.
    if (showReportDialog) {
        TeamCheckInRecordReportDialog(
            onDismiss = { showReportDialog = false },
            onReport = { reason ->
                showReportDialog = false
                onReportRecord(reason)
            }
        )
    }
    if (showWithdrawDialog) {
        // Shows the current user's existing report as the message, and falls back to an empty
        // message when currentUserReport is null.
        val existingReportMessage = presentation.currentUserReport?.displayText().orEmpty()
        TiduanConfirmationDialog(
            title = "已举报",
            message = existingReportMessage,
            confirmText = "撤回举报",
            onConfirm = {
                showWithdrawDialog = false
                onWithdrawReport()
            },
            onDismiss = { showWithdrawDialog = false },
            cancelText = stringResource(R.string.team_info_cancel),
            confirmVariant = TiduanActionButtonVariant.Destructive
        )
    }
    // Notice dialog reached from the self-report menu entry. Its only button just closes it and
    // calls no outer callback.
    if (showSelfReportMessage) {
        AlertDialog(
            onDismissRequest = { showSelfReportMessage = false },
            title = {},
            text = {},
            confirmButton = {
                TextButton(onClick = { showSelfReportMessage = false }) {}
            }
        )
    }
    // Title and message come from the caller, so the same row can describe removal from different
    // containers. TeamCheckInTaskParticipantCard passes task-specific wording.
    if (showRemoveTargetDialog) {
        TiduanConfirmationDialog(
            title = removeTargetTitle,
            message = removeTargetMessage,
            confirmText = "移除",
            onConfirm = {
                showRemoveTargetDialog = false
                onRemoveRecordTarget()
            },
            onDismiss = { showRemoveTargetDialog = false },
            cancelText = stringResource(R.string.team_info_cancel),
            confirmVariant = TiduanActionButtonVariant.Destructive
        )
    }

    // The card's height follows its width: at 344dp wide, aspectRatio 1.72 gives 200dp tall. Clip
    // comes before background and clickable, so the fill and ripple stay within the rounded
    // corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1.72f)
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.onSurface)
            .clickable(onClick = onClick)
            .semantics { contentDescription = presentation.accessibilityLabel }
    ) {
        // This card always passes hasRecord = true, so it shows either the cover image or the
        // running-icon placeholder, never the plain fill.
        TeamCheckInRecordCardBackground(
            coverUrl = coverUrl,
            hasRecord = true
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                TeamCheckInRecordMemberHeader(
                    presentation = presentation,
                    modifier = Modifier.weight(1f)
                )
                // The score block may draw nothing, and then the header's weight takes the whole
                // row.
                TeamCheckInRecordScoreBlock(presentation)
            }
            // The weighted spacer takes all leftover height, pushing the note and time row to the
            // bottom edge while the header stays at the top.
            Spacer(modifier = Modifier.weight(1f))
            // The note appears only when noteText is non-null, clipped to two lines.
            presentation.noteText?.let { noteText ->
                Text(
                    text = noteText,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.9f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(28.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = presentation.timeText,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Only hasMenuActions decides whether the menu button appears. Each entry inside
                // is still gated by its own can* flag, so the two must agree for the menu to open
                // with entries.
                if (presentation.hasMenuActions) {
                    // Each entry callback first collapses the menu and then raises exactly one
                    // dialog flag, so the dropdown and a dialog are never open together from this
                    // path.
                    TeamCheckInRecordActionMenu(
                        expanded = menuExpanded,
                        onDismiss = { menuExpanded = false },
                        onOpen = { menuExpanded = true },
                        presentation = presentation,
                        onDelete = {
                            menuExpanded = false
                            showDeleteDialog = true
                        },
                        onReport = {
                            menuExpanded = false
                            showReportDialog = true
                        },
                        onShowSelfReportNotice = {
                            menuExpanded = false
                            showSelfReportMessage = true
                        },
                        onViewReport = {
                            menuExpanded = false
                            showWithdrawDialog = true
                        },
                        onRemoveTarget = {
                            menuExpanded = false
                            showRemoveTargetDialog = true
                        }
                    )
                }
            }
        }
    }
}

/**
 * Overflow button plus its dropdown. Expansion state is owned by the caller, and this composable
 * only reports open and dismiss requests.
 */
@Composable
private fun TeamCheckInRecordActionMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    onOpen: () -> Unit,
    presentation: TeamCheckInRecordCardPresentation,
    onDelete: () -> Unit,
    onReport: () -> Unit,
    onShowSelfReportNotice: () -> Unit,
    onViewReport: () -> Unit,
    onRemoveTarget: () -> Unit
) {
    // A 28dp box matches the 28dp time row height. Because the DropdownMenu sits inside it, the
    // menu anchors to the button.
    Box(
        modifier = Modifier.size(28.dp),
        contentAlignment = Alignment.Center
    ) {
        // The clickable area fills the whole 28dp box while the icon is only 18dp, which gives a
        // larger tap target than the glyph.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(onClick = onOpen),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Outlined.MoreHoriz,
                contentDescription = "更多操作",
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.9f)
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismiss,
            modifier = Modifier.width(112.dp)
        ) {
            // Entries appear in a fixed order: delete, report, self-report notice, view report,
            // remove target. Each is independent, so any combination of flags can show.
            if (presentation.canDelete) {
                DropdownMenuItem(
                    text = {},
                    onClick = onDelete
                )
            }
            if (presentation.canReport) {
                DropdownMenuItem(
                    text = {},
                    onClick = onReport
                )
            }
            if (presentation.canShowSelfReportNotice) {
                DropdownMenuItem(
                    text = {},
                    onClick = onShowSelfReportNotice
                )
            }
            if (presentation.canViewReport) {
                DropdownMenuItem(
                    text = {},
                    onClick = onViewReport
                )
            }
            if (presentation.canRemoveTarget) {
                DropdownMenuItem(
                    text = {},
                    onClick = onRemoveTarget
                )
            }
        }
    }
}

/**
 * Background layer for a record card: a cropped cover image, a dimmed running-icon placeholder, or
 * a plain dark fill, always topped by a vertical gradient scrim.
 */
@Composable
fun TeamCheckInRecordCardBackground(
    coverUrl: String?,
    hasRecord: Boolean
) {
    // Blank or whitespace-only URLs become null after trimming, so they fall through to the
    // placeholder instead of requesting an empty image.
    val normalizedCoverImageUrl = coverUrl?.trim()?.takeIf { it.isNotEmpty() }
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        when {
            // A cover is shown only when a record exists. With hasRecord false, even a valid URL
            // gets the plain fill.
            normalizedCoverImageUrl != null && hasRecord -> {
                AsyncImage(
                    model = normalizedCoverImageUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            }

            hasRecord -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(TiduanPalette.lightBlack),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Outlined.DirectionsRun,
                        contentDescription = null,
                        modifier = Modifier.size(44.dp),
                        tint = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.34f)
                    )
                }
            }

            else -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(TiduanPalette.lightBlack)
                )
            }
        }
        // The scrim is drawn after the image, so it sits on top. It is darker at the top and
        // bottom, where the header and time text sit. With a record the stops are 0.56, 0.18 and
        // 0.50 alpha, and without one they drop to 0.18, 0.08 and 0.20.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            TiduanSemanticColor.textPrimary.copy(alpha = if (hasRecord) 0.56f else 0.18f),
                            TiduanSemanticColor.textPrimary.copy(alpha = if (hasRecord) 0.18f else 0.08f),
                            TiduanSemanticColor.textPrimary.copy(alpha = if (hasRecord) 0.50f else 0.20f)
                        )
                    )
                )
        )
    }
}

/**
 * Avatar, name, optional current-user badge and optional subtitle, all drawn in onPrimary for the
 * dark card background.
 */
@Composable
fun TeamCheckInRecordMemberHeader(
    presentation: TeamCheckInRecordCardPresentation,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = if (presentation.memberSubtitle == null) {
            Alignment.CenterVertically
        } else {
            Alignment.Top
        }
    ) {
        TeamCheckInRecordAvatar(
            avatarUrl = presentation.avatarUrl,
            displayName = presentation.displayName
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // weight(1f, fill = false) lets a long name shrink and ellipsize to leave room for
                // the badge, while a short name keeps its natural width so the badge sits right
                // after it.
                Text(
                    text = presentation.displayName,
                    modifier = Modifier.weight(1f, fill = false),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The badge shows only for the current user's own record.
                if (presentation.isCurrentUser) {
                    Text(
                        text = stringResource(R.string.team_check_in_detail_record_current_user_badge),
                        modifier = Modifier
                            .background(
                                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.16f),
                                shape = RoundedCornerShape(50)
                            )
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                }
            }
            presentation.memberSubtitle?.let { memberSubtitle ->
                Text(
                    text = memberSubtitle,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.78f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Circular 32dp avatar: a cropped image when a URL is present, otherwise an initial.
 */
@Composable
fun TeamCheckInRecordAvatar(
    avatarUrl: String?,
    displayName: String
) {
    // Trimming plus the emptiness check sends blank URLs to the initial fallback rather than to
    // the image loader.
    val normalizedAvatarUrl = avatarUrl?.trim()?.takeIf { it.isNotEmpty() }
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(RoundedCornerShape(50))
            .background(
                MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.18f),
                RoundedCornerShape(50)
            ),
        contentAlignment = Alignment.Center
    ) {
        if (normalizedAvatarUrl != null) {
            AsyncImage(
                model = normalizedAvatarUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            // The initial is the first character of the trimmed name. A blank name falls back to
            // the fixed literal.
            Text(
                text = displayName.trim().firstOrNull()?.toString() ?: "队",
                color = MaterialTheme.colorScheme.onPrimary,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}

/**
 * Right-aligned caption, score and optional personal-best badge.
 */
@Composable
fun TeamCheckInRecordScoreBlock(presentation: TeamCheckInRecordCardPresentation) {
    // Returns early, drawing nothing, only when scoreText and scoreCaption are both null. If
    // either exists, the column is emitted.
    presentation.scoreText ?: presentation.scoreCaption ?: return
    Column(
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // MiddleEllipsis keeps both ends of a long caption visible on its single line.
        presentation.scoreCaption?.let { scoreCaption ->
            Text(
                text = scoreCaption,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.78f),
                maxLines = 1,
                overflow = TextOverflow.MiddleEllipsis
            )
        }
        presentation.scoreText?.let { scoreText ->
            Text(
                text = scoreText,
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The personal-best badge is nested under scoreText, so it never shows without a
            // score, even if isPersonalBest is true.
            if (presentation.isPersonalBest) {
                Text(
                    text = stringResource(R.string.team_check_in_detail_record_personal_best_badge),
                    modifier = Modifier
                        .background(
                            color = TiduanSemanticColor.highlight,
                            shape = RoundedCornerShape(50)
                        )
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onPrimary
                )
            }
        }
    }
}

/**
 * Card inviting more members. Tapping the card or its button opens the team invite dialog.
 */
@Composable
fun TeamCheckInInviteMembersCard(
    currentUserId: String,
    team: TeamView
) {
    // The dialog state is keyed on team id and inviteJoinEnabled, so toggling invite joining or
    // switching teams resets it to null and closes any open dialog.
    var dialogState by rememberSaveable(team.id, team.inviteJoinEnabled) {
        mutableStateOf<TeamInviteDialogState?>(null)
    }
    // One lambda serves both the card and the button, and it rebuilds the dialog state from the
    // current team at tap time.
    val openInviteDialog = {
        dialogState = team.inviteDialogState()
    }
    // The dialog is shown while the state is non-null, and dismissing it clears the state.
    dialogState?.let { state ->
        TeamInviteDialog(
            currentUserId = currentUserId,
            dialogState = state,
            team = team,
            onDismiss = { dialogState = null }
        )
    }

    // BoxWithConstraints exposes maxHeight, which the button's bottom padding is derived from.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1.5274261f)
            .clip(RoundedCornerShape(18.dp))
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.74f),
                shape = RoundedCornerShape(18.dp)
            )
            .clickable(onClick = openInviteDialog),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The padding is 12% of the card height with an 18dp floor. At 360dp wide the height is
        // 360 / 1.5274261 ≈ 235.7dp, giving ≈ 28.3dp. At 100dp wide the height is ≈ 65.5dp, so 12%
        // ≈ 7.9dp and the floor of 18dp applies.
        val buttonBottomPadding = maxOf(18.dp, maxHeight * 0.12f)

        Image(
            painter = painterResource(R.drawable.team_invite_members_card_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Button(
            onClick = openInviteDialog,
            modifier = Modifier
                .padding(bottom = buttonBottomPadding)
                .height(44.dp),
            shape = RoundedCornerShape(TiduanComponentToken.PrimaryButton.cornerRadius),
            colors = ButtonDefaults.buttonColors(
                containerColor = TiduanComponentToken.PrimaryButton.background,
                contentColor = TiduanComponentToken.PrimaryButton.foreground
            ),
            elevation = ButtonDefaults.buttonElevation(
                defaultElevation = 0.dp,
                pressedElevation = 0.dp
            ),
            contentPadding = PaddingValues(horizontal = 24.dp)
        ) {}
    }
}

/**
 * Thin adapter that forwards body as the shared empty state's description.
 */
@Composable
fun TeamCheckInEmptyCard(
    title: String,
    body: String
) {
    TiduanEmptyState(
        title = title,
        description = body
    )
}

@Composable
fun TeamCheckInInfoRow(
    label: String,
    value: String
) {
    // Label and value each get half the row, so a long label wraps instead of squeezing the value.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The value is capped at four lines with an ellipsis, while the label has no line limit.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 4
        )
    }
}

/**
 * One participant's entry on a task tab: the member's name and task status above the record card
 * with its actions scoped to this task.
 */
@Composable
fun TeamCheckInTaskParticipantCard(
    displayName: String,
    subtitle: String,
    presentation: TeamCheckInRecordCardPresentation,
    coverUrl: String?,
    statusText: String,
    dateString: String,
    record: TiduanExerciseRecordView,
    onOpenRecordDetail: () -> Unit,
    onDeleteRecord: () -> Unit,
    onRemoveOwnRecord: () -> Unit,
    onRemoveRecord: () -> Unit,
    onReportRecord: (TiduanReportReason) -> Unit,
    onWithdrawReport: () -> Unit,
) {
    // The header row puts a single-line name on the left and a status on the right. The name's
    // weight gives it the leftover width.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = displayName,
                modifier = Modifier.weight(1f),
                color = TiduanSemanticColor.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
            )
            Text(
                text = statusText,
                color = TiduanSemanticColor.textSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The subtitle line appears only when it is non-blank and differs from the display name.
        // The date appears only inside this line, so hiding the subtitle also hides the date.
        if (subtitle.isNotBlank() && subtitle != displayName) {
            Text(
                text = "$subtitle · $dateString",
                color = TiduanSemanticColor.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
            )
        }
        // onRemoveOwnRecord is forwarded as the record row's onRemoveOwnRecordTarget. The removal
        // message embeds record.project.name, so the confirmation names the task the record would
        // leave.
        TeamCheckInRecordRow(
            coverUrl = coverUrl,
            presentation = presentation,
            onClick = onOpenRecordDetail,
            onDeleteRecord = onDeleteRecord,
            onRemoveOwnRecordTarget = onRemoveOwnRecord,
            onRemoveRecordTarget = onRemoveRecord,
            onReportRecord = onReportRecord,
            onWithdrawReport = onWithdrawReport,
            removeTargetMessage = "移除后，这条记录不会再计入「${record.project.name}」任务，但记录本身仍会保留。",
            removeTargetTitle = "把记录移出这个打卡任务？",
        )
    }
}
