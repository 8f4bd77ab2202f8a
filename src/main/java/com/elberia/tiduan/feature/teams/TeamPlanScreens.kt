/*
 * Renders a team's check-in plans in two places: a compact preview card that lists plans inline
 * and links to the full list, and a full-screen list with current/ended tabs, pull-to-refresh,
 * paging and deletion. Both pass each plan to TeamPlanRow, which formats it through
 * planHistoryRowPresentation and shows edit or delete actions only where team.canManageCheckInItem
 * allows. To delete, the list screen keeps the pending plan id in saveable state,
 * TeamPlanDeleteDialog asks for a choice, and onDeletePlan receives it. Apart from that pending
 * id, all loading, error, paging and deleting state comes from the ui state objects and changes
 * only through the callbacks.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanActionButtonVariant
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanCenteredDialogCancelButton
import com.elberia.tiduan.core.design.TiduanDetailActionButton
import com.elberia.tiduan.core.design.TiduanErrorCard
import com.elberia.tiduan.core.design.TiduanLoadingCard
import com.elberia.tiduan.core.design.TiduanNavigationBackButton
import com.elberia.tiduan.core.design.TiduanSecondaryButton
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.design.TiduanTopNavigationBar
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.canManageCheckInItem
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanView

/**
 * Shows the preview card for the team screen. The branches are checked in order, so the loading
 * card appears only before any plans have arrived. An error hides rows that were already loaded,
 * which the full list does not do. Rows here get usesCard = false, onDelete = null and
 * showsGeneratedTaskCount = false, so the preview only offers editing and never shows the
 * generated task count.
 */
@Composable
fun TeamPlanPreviewSection(
    currentUserId: String,
    team: TeamView,
    uiState: TeamPlanPreviewUiState,
    onEditPlan: (TiduanCheckInPlanView) -> Unit,
    onOpenAllPlans: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier
) {
    TiduanCard(modifier = modifier.fillMaxWidth()) {
        when {
            // A reload that keeps, for example, three existing plans fails this check and falls
            // through, so those three rows stay on screen instead of a spinner.
            uiState.isLoading && uiState.plans.isEmpty() -> TeamPlanLoadingState()
            // This is tested before isEmpty and before the rows, so any error message replaces the
            // row list even when plans are present.
            uiState.errorMessage != null -> TeamPlanErrorState(uiState.errorMessage, onRefresh)
            uiState.isEmpty -> {
                TeamPlanEmptyState(stringResource(R.string.team_plans_empty_current))
            }

            else -> uiState.plans.forEach { plan ->
                TeamPlanRow(
                    plan = plan,
                    canManage = team.canManageCheckInItem(currentUserId, plan.creator.id),
                    showsGeneratedTaskCount = false,
                    isDeleting = false,
                    usesCard = false,
                    onEdit = { onEditPlan(plan) },
                    onDelete = null
                )
            }
        }
        // This link sits outside the when block, so it appears in every state, including loading,
        // error and empty.
        TeamPlanPreviewLink(
            text = stringResource(R.string.team_plans_all),
            onClick = onOpenAllPlans
        )
    }
}

/**
 * A full-width tappable row with highlighted text and a trailing arrow. clickable is applied
 * before padding, so the 8dp vertical padding is part of the touch area.
 */
@Composable
private fun TeamPlanPreviewLink(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) takes the leftover width, which pins the arrow to the end and ellipsizes long
        // text on a single line.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = TiduanSemanticColor.highlight,
            style = MaterialTheme.typography.bodyLarge
        )
        // The arrow has a null content description, so accessibility services announce only the
        // text.
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = TiduanSemanticColor.highlight
        )
    }
}

/**
 * Builds the full plan list screen. Two dialogs sit above the main column: the delete
 * confirmation, driven by local deleteTargetId, and the delete error, driven by
 * uiState.deleteErrorMessage. The body switches between loading, error, empty and paged-list
 * states. Tab changes, refresh, paging and deletion are all passed up through callbacks, and the
 * screen waits for a new uiState to show their results.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TeamPlanListScreen(
    currentUserId: String,
    team: TeamView,
    uiState: TeamPlanListUiState,
    onBack: () -> Unit,
    onClearDeleteError: () -> Unit,
    onDeletePlan: (TiduanCheckInPlanView, Boolean) -> Unit,
    onEditPlan: (TiduanCheckInPlanView) -> Unit,
    onLoadMore: () -> Unit,
    onRefresh: () -> Unit,
    onSelectTab: (TeamPlanListTab) -> Unit,
    modifier: Modifier = Modifier
) {
    // Holds the id and not the plan, because a String can be saved by rememberSaveable, so the
    // open dialog survives configuration changes.
    var deleteTargetId by rememberSaveable { mutableStateOf<String?>(null) }
    // The id is looked up again in the current plans on every recomposition. If a refresh removes
    // that plan, deleteTarget becomes null and the dialog disappears even though the id stays set.
    val deleteTarget = deleteTargetId?.let { id -> uiState.plans.firstOrNull { it.id == id } }
    // In onDismiss, outside taps and back presses are ignored while any deletion is running.
    // onDelete clears the target before it calls onDeletePlan, so the dialog closes at once and
    // progress then shows on the row through deletingPlanId.
    deleteTarget?.let { plan ->
        TeamPlanDeleteDialog(
            plan = plan,
            isDeleting = uiState.deletingPlanId == plan.id,
            onDismiss = { if (!uiState.isDeleting) deleteTargetId = null },
            onDelete = { keepTasks ->
                deleteTargetId = null
                onDeletePlan(plan, keepTasks)
            }
        )
    }
    // Stays visible for as long as the state holds a message. Both dismissing and the button call
    // onClearDeleteError, and only that callback can remove the message.
    uiState.deleteErrorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = onClearDeleteError,
            title = { Text(stringResource(R.string.team_plans_delete)) },
            text = { Text(message) },
            confirmButton = {
                TiduanCenteredDialogCancelButton(
                    text = stringResource(R.string.team_info_cancel),
                    onClick = onClearDeleteError
                )
            }
        )
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        TiduanTopNavigationBar(
            title = stringResource(R.string.team_plans_all),
            navigationIcon = { TiduanNavigationBackButton(onClick = onBack) }
        )
        // The refresh indicator follows uiState.isLoading, so any load that sets that flag,
        // including paging, shows the indicator.
        PullToRefreshBox(
            isRefreshing = uiState.isLoading,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f).fillMaxWidth()
        ) {
            // Fixed tab order, used to map between TeamListTabs positions and enum values in both
            // directions.
            val tabs = listOf(TeamPlanListTab.current, TeamPlanListTab.ended)
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text(
                    text = team.name,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = TiduanSemanticColor.textPrimary,
                    style = MaterialTheme.typography.titleMedium
                )
                // indexOf returns -1 when selectedTab is not in the list. coerceAtLeast(0) then
                // selects the first tab instead of passing an invalid index.
                TeamListTabs(
                    labels = tabs.map { stringResource(it.labelRes()) },
                    selectedIndex = tabs.indexOf(uiState.selectedTab).coerceAtLeast(0),
                    onSelectIndex = { onSelectTab(tabs[it]) }
                )
                // The total line is hidden during any load and when the total is 0.
                if (!uiState.isLoading && uiState.total > 0) {
                    Text(
                        text = stringResource(R.string.team_tasks_total, uiState.total),
                        color = TiduanSemanticColor.textSecondary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                when {
                    // Every full-area state uses weight(1f) so it fills the space below the tabs
                    // inside the pull-to-refresh box.
                    uiState.isLoading && uiState.plans.isEmpty() -> TeamPlanLoadingState(Modifier.fillMaxWidth().weight(1f))
                    // An error takes the whole area only when there are no plans. With plans
                    // loaded, the error moves into the list header and the rows stay visible.
                    uiState.errorMessage != null && uiState.plans.isEmpty() -> TeamPlanErrorState(uiState.errorMessage, onRefresh, Modifier.fillMaxWidth().weight(1f))
                    // The empty text depends on the selected tab: current plans use one string and
                    // ended plans use another.
                    uiState.isEmpty -> TeamPlanEmptyState(
                        text = stringResource(if (uiState.selectedTab == TeamPlanListTab.current) R.string.team_plans_empty_current else R.string.team_plans_empty_ended),
                        modifier = Modifier.fillMaxWidth().weight(1f)
                    )
                    else -> LazyColumn(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Shown as the first list item so that a failed refresh or page load still
                        // leaves the loaded plans visible below it.
                        uiState.errorMessage?.let { message ->
                            item { TeamPlanErrorState(message, onRefresh) }
                        }
                        // Keying by plan id keeps each row's identity stable when pages are
                        // appended or plans are removed after a delete.
                        items(uiState.plans, key = { it.id }) { plan ->
                            TeamPlanRow(
                                plan = plan,
                                canManage = team.canManageCheckInItem(currentUserId, plan.creator.id),
                                showsGeneratedTaskCount = true,
                                isDeleting = uiState.deletingPlanId == plan.id,
                                onEdit = { onEditPlan(plan) },
                                onDelete = { deleteTargetId = plan.id }
                            )
                        }
                        // The button is disabled while loading, which prevents a second page
                        // request before the first one finishes.
                        if (uiState.canLoadMore) {
                            item {
                                TiduanSecondaryButton(
                                    text = stringResource(R.string.team_plans_load_more),
                                    onClick = onLoadMore,
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !uiState.isLoading
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one plan. planHistoryRowPresentation turns the plan, today's date and the resolved
 * strings into display text. Actions appear only for users who can manage the plan, and only for
 * callbacks that are non-null. usesCard picks either a card or a plain padded box around the same
 * content.
 */
@Composable
internal fun TeamPlanRow(
    plan: TiduanCheckInPlanView,
    canManage: Boolean,
    showsGeneratedTaskCount: Boolean,
    isDeleting: Boolean,
    onEdit: (() -> Unit)?,
    modifier: Modifier = Modifier,
    usesCard: Boolean = true,
    onDelete: (() -> Unit)?
) {
    // The date comes from currentShanghaiPlanRowDateString, so the status is judged against that
    // date and not the device's zone. The strings are passed by position, so their order must
    // match the parameter order of TeamPlanHistoryRowStrings.
    val presentation = plan.planHistoryRowPresentation(
        today = currentShanghaiPlanRowDateString(),
        showsGeneratedTaskCount = showsGeneratedTaskCount,
        strings = TeamPlanHistoryRowStrings(
            stringResource(R.string.team_plans_status_active),
            stringResource(R.string.team_plans_status_ended),
            stringResource(R.string.team_plans_status_inactive),
            stringResource(R.string.team_plans_period_daily),
            stringResource(R.string.team_plans_period_weekly),
            stringResource(R.string.team_plans_period_weekday),
            stringResource(R.string.team_plans_period_weekend),
            stringResource(R.string.team_plans_form_weekday_monday),
            stringResource(R.string.team_plans_form_weekday_tuesday),
            stringResource(R.string.team_plans_form_weekday_wednesday),
            stringResource(R.string.team_plans_form_weekday_thursday),
            stringResource(R.string.team_plans_form_weekday_friday),
            stringResource(R.string.team_plans_form_weekday_saturday),
            stringResource(R.string.team_plans_form_weekday_sunday),
            stringResource(R.string.team_plans_period_deadline),
            stringResource(R.string.team_plans_creator_by),
            stringResource(R.string.team_plans_generated_task_count)
        )
    )

    // Defined locally so the card branch and the box branch at the bottom share one layout and the
    // values captured above.
    @Composable
    fun RowContent() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = presentation.projectTitle,
                        modifier = Modifier.weight(1f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        color = TiduanSemanticColor.textPrimary,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // The highlight colour applies only when statusText exactly equals the
                    // resolved active string, the same one passed first to
                    // TeamPlanHistoryRowStrings. Any other status text is drawn in the secondary
                    // colour.
                    Text(
                        text = presentation.statusText,
                        color = if (presentation.statusText == stringResource(R.string.team_plans_status_active)) {
                            TiduanSemanticColor.highlight
                        } else {
                            TiduanSemanticColor.textSecondary
                        },
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Remark is optional. When it is null, the period and deadline line moves up
                    // with no gap left behind.
                    presentation.remarkText?.let { remark ->
                        Text(
                            text = remark,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            color = TiduanSemanticColor.textSecondary,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    Text(
                        text = presentation.periodDeadlineText,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = TiduanSemanticColor.textSecondary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Text(
                    text = presentation.creatorText,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    color = TiduanSemanticColor.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The action column needs both permission and at least one callback. In the preview,
            // onDelete is null, so only the edit icon can appear there.
            if (canManage && (onEdit != null || onDelete != null)) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.End) {
                    // Both actions are disabled while this plan is being deleted, so an edit
                    // cannot start on a plan that is about to disappear.
                    onEdit?.let { action ->
                        IconButton(onClick = action, enabled = !isDeleting) {
                            Icon(Icons.Outlined.Edit, contentDescription = null)
                        }
                    }
                    onDelete?.let { action ->
                        TextButton(onClick = action, enabled = !isDeleting) {
                            Text(
                                text = if (isDeleting) {
                                    stringResource(R.string.team_plans_deleting)
                                } else {
                                    stringResource(R.string.team_plans_delete)
                                },
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                }
            }
        }
    }

    // The list uses the card with its own padding, while the preview, which is already inside a
    // card, uses a plain box with 4dp vertical padding.
    if (usesCard) {
        TiduanCard(
            modifier = modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp)
        ) { RowContent() }
    } else {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
        ) { RowContent() }
    }
}

/**
 * Asks how to delete a plan. When generatedTaskCount is above 0, two destructive buttons are
 * offered: the first passes false and the second passes true to onDelete. When it is 0 or less,
 * one button passes false. Every button, including cancel, is disabled while isDeleting is true.
 */
@Composable
private fun TeamPlanDeleteDialog(
    plan: TiduanCheckInPlanView,
    isDeleting: Boolean,
    onDismiss: () -> Unit,
    onDelete: (Boolean) -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.team_plans_delete)) },
        text = {
            Text(
                text = stringResource(
                    if (plan.generatedTaskCount > 0) {
                        R.string.team_plans_delete_generated_message
                    } else {
                        R.string.team_plans_delete_empty_message
                    }
                ),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
        },
        confirmButton = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (plan.generatedTaskCount > 0) {
                    TiduanDetailActionButton(
                        text = stringResource(R.string.team_plans_delete_keep_tasks),
                        onClick = { onDelete(false) },
                        variant = TiduanActionButtonVariant.Destructive,
                        enabled = !isDeleting
                    )
                    TiduanDetailActionButton(
                        text = stringResource(R.string.team_plans_delete_with_tasks),
                        onClick = { onDelete(true) },
                        variant = TiduanActionButtonVariant.Destructive,
                        enabled = !isDeleting
                    )
                } else {
                    TiduanDetailActionButton(
                        text = stringResource(R.string.team_plans_delete),
                        onClick = { onDelete(false) },
                        variant = TiduanActionButtonVariant.Destructive,
                        enabled = !isDeleting
                    )
                }
                // The cancel button is disabled while deleting, matching the list screen's
                // onDismiss, which ignores dismiss requests during a deletion.
                TextButton(
                    onClick = onDismiss,
                    enabled = !isDeleting,
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                ) {
                    // With one line and no soft wrap, the cancel label stays on a single line and
                    // is never broken across lines.
                    Text(stringResource(R.string.common_cancel), maxLines = 1, softWrap = false)
                }
            }
        },
    )
}

/**
 * A loading card set to full width.
 */
@Composable
private fun TeamPlanLoadingState(modifier: Modifier = Modifier) {
    TiduanLoadingCard(
        text = stringResource(R.string.team_plans_loading),
        modifier = modifier.fillMaxWidth()
    )
}

/**
 * Centred secondary-coloured text. Callers give it weight(1f) so the message sits in the middle of
 * the free space.
 */
@Composable
private fun TeamPlanEmptyState(text: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = TiduanSemanticColor.textSecondary)
    }
}

/**
 * An error card with a retry action. Every caller in this file passes onRefresh as onRetry.
 */
@Composable
private fun TeamPlanErrorState(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    TiduanErrorCard(
        message = message,
        modifier = modifier.fillMaxWidth(),
        actionText = stringResource(R.string.team_check_in_retry),
        onAction = onRetry
    )
}

/**
 * The when is exhaustive, so a new tab value will not compile until it has a label here. The tabs
 * list at 173 must be extended by hand.
 */
private fun TeamPlanListTab.labelRes(): Int = when (this) {
    TeamPlanListTab.current -> R.string.team_plans_tab_current
    TeamPlanListTab.ended -> R.string.team_plans_tab_ended
}
