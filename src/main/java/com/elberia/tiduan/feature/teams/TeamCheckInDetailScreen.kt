/*
 * Renders a team's check-in day from TeamCheckInDetailViewModel state: a date row, a tab bar of
 * the free tab plus task tabs, and a list whose content depends on the selected tab and on record
 * access. An effect binds the view model to the team and user. Tab, date and retry changes reach
 * the view model through remembered action objects, and record actions pass as method references
 * into item-content classes. Drags on the list go to TeamCheckInDetailSwipeHandler, which writes
 * shared drag state that offsets the list. A non-null recordDetail in state shows a detail dialog
 * whose moderation actions call back into the view model.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanErrorCard
import com.elberia.tiduan.core.design.TiduanLoadingCard
import com.elberia.tiduan.core.design.TiduanNavigationBackButton
import com.elberia.tiduan.core.design.TiduanPrimaryButton
import com.elberia.tiduan.core.design.TiduanSecondaryButton
import com.elberia.tiduan.core.design.TiduanSelectablePill
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.design.TiduanTopNavigationBar
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.canCreateCheckIns
import com.elberia.tiduan.core.tiduan.TiduanCheckInDailySummaryMemberStatus
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView
import com.elberia.tiduan.core.tiduan.TiduanEntitlementView
import com.elberia.tiduan.core.tiduan.TiduanReportReason
import com.elberia.tiduan.core.tiduan.TiduanTeamExerciseRecordScope

/**
 * A team's day: the date, the free check-in tab and one tab per current task, swiped across;
 * without team VIP only today and yesterday can be read.
 */
@Composable
internal fun TeamCheckInDetailScreen(
    team: TeamView,
    currentUserId: String,
    teamEntitlement: TiduanEntitlementView?,
    onBack: () -> Unit,
    onOpenTeamInfo: () -> Unit,
    onOpenTeamMembership: () -> Unit,
    onOpenTask: (TiduanCheckInTaskView) -> Unit,
    onCreateCheckIn: () -> Unit,
    onOpenInviteSettings: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: TeamCheckInDetailViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // bindTeam runs again whenever team or currentUserId changes by equality. Until it runs, the
    // screen shows whatever state the view model already held.
    LaunchedEffect(team, currentUserId) { viewModel.bindTeam(team, currentUserId) }
    // rememberSaveable keeps the date dialog open across configuration changes and process
    // recreation.
    var showDateDialog by rememberSaveable { mutableStateOf(false) }
    // Tabs are rebuilt on every recomposition from the current tasks and the selected task id.
    val tabs = teamCheckInDetailTaskBarTabs(state.currentTasks, state.selectedTaskId)
    // Record access is recomputed for each selected date. When it is denied, the VIP prompt
    // replaces both tab contents, but the date row, tab bar and publish button stay usable.
    val canViewRecords = tiduanTeamCanViewCheckInRecords(team, teamEntitlement, state.selectedDate)
    // Each action is remembered per view model, so its identity stays stable across
    // recompositions; barItem uses the actions as remember keys and the swipe handler receives the
    // same instances.
    val onSelectFree = remember(viewModel) { SelectFreeTabAction(viewModel) }
    val onSelectTask = remember(viewModel) { SelectTaskAction(viewModel) }
    val onSetDate = remember(viewModel) { SetSelectedDateAction(viewModel) }

    // onSelect closes the dialog first and then sets the date through the same action the date
    // pills use.
    if (showDateDialog) {
        CheckInFormDateDialog(
            title = "选择日期",
            currentValue = state.selectedDate,
            onDismiss = { showDateDialog = false },
            onSelect = { date ->
                showDateDialog = false
                onSetDate(date)
            },
        )
    }
    // The dialog stays while recordDetail is non-null, and dismissing it calls closeRecordDetail.
    // The remove-from-team scope comes from the tab selected at click time: no task id means the
    // free scope with a null id, otherwise the task scope with that task's id.
    state.recordDetail?.let { detail ->
        TeamCheckInRecordDetailDialog(
            team = team,
            currentUserId = currentUserId,
            detail = detail,
            onDismiss = viewModel::closeRecordDetail,
            onReport = { reason -> viewModel.reportRecord(detail.record, reason) },
            onWithdrawReport = { viewModel.withdrawRecordReport(detail.record) },
            onDelete = { viewModel.deleteRecord(detail.record) },
            onRemoveOwn = {
                viewModel.removeOwnRecordFromTeam(
                    detail.record,
                    if (state.selectedTaskId == null) TiduanTeamExerciseRecordScope.free else TiduanTeamExerciseRecordScope.task,
                    state.selectedTaskId,
                )
            },
        )
    }

    Column(modifier = modifier.fillMaxSize()) {
        TiduanTopNavigationBar(
            title = team.name,
            navigationIcon = { TiduanNavigationBackButton(onClick = onBack) },
            actions = {
                TextButton(onClick = onOpenTeamInfo) { Text("${if (team.teamType == TeamType.class_) "班级" else "小队"}信息") }
            },
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // teamDetailDateButtonDisplay picks the layout. Shortcuts renders one pill per
            // shortcut, each setting its own date string. ConcreteDate renders one always-selected
            // pill that opens the dialog. The picker button beside it is always shown.
            when (val display = teamDetailDateButtonDisplay(state.selectedDate)) {
                is TeamDetailDateButtonDisplay.Shortcuts -> display.shortcuts.forEach { shortcut ->
                    TiduanSelectablePill(
                        text = shortcut.title,
                        selected = shortcut.isSelected,
                        onClick = { onSetDate(shortcut.dateString) },
                    )
                }
                is TeamDetailDateButtonDisplay.ConcreteDate -> TiduanSelectablePill(
                    text = display.text,
                    selected = true,
                    onClick = { showDateDialog = true },
                )
            }
            TextButton(onClick = { showDateDialog = true }) { Text("选择日期") }
        }
        // barItem is rebuilt only when tabs or the select actions change.
        val barItem = remember(tabs, onSelectFree, onSelectTask) { TeamCheckInTaskBarItem(tabs, onSelectFree, onSelectTask) }
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Tabs are keyed by their key, so the keys must be unique, and a tab keeps its item
            // state when tasks reorder.
            items(count = tabs.size, key = { tabs[it].key }) { index ->
                with(barItem) { Item(index) }
            }
        }
        // BoxWithConstraints supplies the list's maximum width, which the swipe handler receives
        // as the page width in pixels.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            val pageWidthPx = constraints.maxWidth.toFloat()
            val coroutineScope = rememberCoroutineScope()
            // Drag state lives in remembered holders so it survives recomposition. The handler
            // object built below is new on every composition and receives these same holders.
            // onSetPendingSelection is given a no-op here.
            val velocityTracker = remember { mutableStateOf(VelocityTracker()) }
            val dragDistance = remember { mutableFloatStateOf(0f) }
            val dragTranslation = remember { mutableFloatStateOf(0f) }
            val activeDirection = remember { mutableStateOf<TeamTaskTabSwipeDirection?>(null) }
            val activeTarget = remember { mutableStateOf<TeamTaskTabSwipeTarget?>(null) }
            val swipeHandler = TeamCheckInDetailSwipeHandler(
                velocityTracker = velocityTracker,
                dragDistance = dragDistance,
                dragTranslation = dragTranslation,
                activeDirection = activeDirection,
                activeTarget = activeTarget,
                pageWidthPx = pageWidthPx,
                coroutineScope = coroutineScope,
                tabs = tabs,
                selectedDate = state.selectedDate,
                onSelectFree = onSelectFree,
                onSelectTask = onSelectTask,
                onSetPendingSelection = {},
                onSetDate = onSetDate,
            )
            // pointerInput restarts its block only when tabs or selectedDate change. graphicsLayer
            // reads dragTranslation inside the layer block, so a drag offset redraws the list
            // without recomposing it.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(tabs, state.selectedDate, block = swipeHandler)
                    .graphicsLayer { translationX = dragTranslation.floatValue },
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The screen-level error card sits above every tab's content, and its retry goes
                // through RetryVisibleContentAction.
                state.errorMessage?.let { message ->
                    item {
                        TiduanErrorCard(
                            message = message,
                            actionText = stringResource(R.string.team_check_in_retry),
                            onAction = remember(viewModel) { RetryVisibleContentAction(viewModel) },
                        )
                    }
                }
                // The publish button depends only on canCreateCheckIns for this user, not on VIP
                // access or the selected tab.
                if (team.canCreateCheckIns(currentUserId)) {
                    item {
                        TiduanSecondaryButton(text = "发布打卡", onClick = onCreateCheckIn, modifier = Modifier.fillMaxWidth())
                    }
                }
                // Branch order: the VIP gate first, then the free tab when no task is selected,
                // otherwise the task tab.
                if (!canViewRecords) {
                    item {
                        TiduanCard(modifier = Modifier.fillMaxWidth()) {
                            Text(
                                text = "未开通 VIP 的${if (team.teamType == TeamType.class_) "班级" else "小队"}只能查看今天和昨天的打卡记录。",
                                color = TiduanSemanticColor.textPrimary,
                            )
                            TiduanPrimaryButton(text = "开通 VIP", onClick = onOpenTeamMembership, modifier = Modifier.fillMaxWidth())
                        }
                    }
                } else if (state.selectedTaskId == null) {
                    freeTabItems(team, currentUserId, state, viewModel, onOpenInviteSettings)
                } else {
                    taskTabItems(team, currentUserId, state, viewModel, onOpenTask)
                }
            }
        }
    }
}

/**
 * Rows are added in this order: member summary, invite card, loading, error, empty message, then
 * the records. teamFreeCheckInListPresentation decides which of the summary, invite and empty rows
 * appear, based on the date, the record count and whether loading has finished.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.freeTabItems(
    team: TeamView,
    currentUserId: String,
    state: TeamCheckInDetailUiState,
    viewModel: TeamCheckInDetailViewModel,
    onOpenInviteSettings: () -> Unit,
) {
    val freeTab = state.freeTab
    val presentation = teamFreeCheckInListPresentation(
        dateString = state.selectedDate,
        recordCount = freeTab.records.size,
        hasLoadedRecords = freeTab.hasLoaded,
    )
    // The summary card needs both the presentation flag and a non-null team summary. Its daily
    // line counts only members with checked_in status and is left out when dailySummary is null.
    if (presentation.showsMemberSummaryCard) {
        team.freeCheckInMemberSummaryPresentation()?.let { summary ->
            item {
                TiduanCard(modifier = Modifier.fillMaxWidth()) {
                    Text("${summary.teamTypeName}成员 ${summary.memberCount} 人", color = TiduanSemanticColor.textPrimary)
                    freeTab.dailySummary?.let { daily ->
                        Text("今日已打卡 ${daily.members.count { it.status == TiduanCheckInDailySummaryMemberStatus.checked_in }} 人", color = TiduanSemanticColor.textSecondary)
                    }
                }
            }
        }
    }
    if (presentation.showsInviteMembersCard) {
        item { TeamCheckInInviteMembersCard(currentUserId = currentUserId, team = team) }
    }
    // The loading card shows only while nothing is loaded yet, so a refresh keeps existing records
    // on screen.
    if (freeTab.isLoading && freeTab.records.isEmpty()) {
        item { TiduanLoadingCard(text = stringResource(R.string.team_tasks_loading)) }
    }
    freeTab.errorMessage?.let { message -> item { TiduanErrorCard(message = message) } }
    // The empty card takes the presentation's message as its title and an empty body.
    presentation.emptyCardMessage?.let { message ->
        item { TeamCheckInEmptyCard(title = message, body = "") }
    }
    // FreeTabRecordItemContent holds the records and every callback. Each lazy item calls it with
    // its LazyItemScope and index.
    val content = FreeTabRecordItemContent(
        items = freeTab.records,
        resolvedCovers = state.resolvedCovers.filesById,
        team = team,
        currentUserId = currentUserId,
        onOpenRecordDetail = viewModel::openRecordDetail,
        onDeleteRecord = viewModel::deleteRecord,
        onRemoveOwnRecordTarget = viewModel::removeOwnRecordFromTeam,
        onRemoveRecordTarget = viewModel::removeRecordTarget,
        onReportRecord = viewModel::reportRecord,
        onWithdrawReport = viewModel::withdrawRecordReport,
    )
    // Records are keyed by id, so record ids must be unique within the tab.
    items(count = freeTab.records.size, key = { freeTab.records[it].id }) { index -> content(this, index) }
}

private fun androidx.compose.foundation.lazy.LazyListScope.taskTabItems(
    team: TeamView,
    currentUserId: String,
    state: TeamCheckInDetailUiState,
    viewModel: TeamCheckInDetailViewModel,
    onOpenTask: (TiduanCheckInTaskView) -> Unit,
) {
    val taskTab = state.taskTab
    val task = taskTab.task
    // The loading card shows only until the task itself is present.
    if (taskTab.isLoading && task == null) {
        item { TiduanLoadingCard(text = stringResource(R.string.team_tasks_loading)) }
    }
    taskTab.errorMessage?.let { message -> item { TiduanErrorCard(message = message) } }
    // Without a task, nothing but the loading and error rows renders, even if records exist.
    if (task == null) return
    item {
        TeamTaskRow(
            currentUserId = currentUserId,
            task = task,
            onClick = { onOpenTask(task) },
        )
    }
    // Rows are participants, not records. The ordered list comes from
    // teamTaskParticipantsSortedByLatestRecordTime, and each row finds its record through the map
    // built by teamTaskLatestRecordsByUserId.
    val participants = teamTaskParticipantsSortedByLatestRecordTime(task.participants, taskTab.records)
    val recordsByUserId = teamTaskLatestRecordsByUserId(taskTab.records)
    val content = TeamCheckInTaskItemContent(
        items = participants,
        recordsByUserId = recordsByUserId,
        team = team,
        currentUserId = currentUserId,
        resolvedCovers = state.resolvedCovers.filesById,
        task = task,
        dateString = state.selectedDate,
        onOpenRecordDetail = viewModel::openRecordDetail,
        onDeleteRecord = viewModel::deleteRecord,
        onRemoveOwnRecordTarget = viewModel::removeOwnRecordFromTeam,
        onRemoveRecordTarget = viewModel::removeRecordTarget,
        onReportRecord = viewModel::reportRecord,
        onWithdrawReport = viewModel::withdrawRecordReport,
    )
    // Rows are keyed by participant id, so participant ids must be unique.
    items(count = participants.size, key = { participants[it].id }) { index -> content(this, index) }
}

/**
 * One record opened from a tab: who, what and when, its files as they resolve, and the report,
 * withdraw, take-out and delete actions the viewer has.
 */
@Composable
private fun TeamCheckInRecordDetailDialog(
    team: TeamView,
    currentUserId: String,
    detail: TeamCheckInRecordDetailUiState,
    onDismiss: () -> Unit,
    onReport: (TiduanReportReason) -> Unit,
    onWithdrawReport: () -> Unit,
    onDelete: () -> Unit,
    onRemoveOwn: () -> Unit,
) {
    val record = detail.record
    // The caption joins the project and variant names with " · ", and the time text comes from
    // formatIsoTimestamp on recordedAt.
    val presentation = team.checkInRecordCardPresentation(
        currentUserId = currentUserId,
        record = record,
        scoreCaption = "${record.project.name} · ${record.projectVariant.name}",
        timeText = formatIsoTimestamp(record.recordedAt),
    )
    // Keying on record.id resets the report dialog when another record is opened.
    var showReportDialog by remember(record.id) { mutableStateOf(false) }
    // The reason dialog shows over the detail dialog, and picking a reason closes it before
    // onReport runs.
    if (showReportDialog) {
        TeamCheckInRecordReportDialog(
            onDismiss = { showReportDialog = false },
            onReport = { reason ->
                showReportDialog = false
                onReport(reason)
            },
        )
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(presentation.displayName) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(presentation.scoreCaption.orEmpty(), color = TiduanSemanticColor.textSecondary)
                presentation.scoreText?.let { Text(it, style = MaterialTheme.typography.titleLarge) }
                presentation.noteText?.let { Text(it) }
                Text(presentation.timeText, color = TiduanSemanticColor.textSecondary)
                // Resolved files are only counted here, not displayed.
                if (detail.isResolvingFiles) Text(stringResource(R.string.team_tasks_loading), color = TiduanSemanticColor.textSecondary)
                if (detail.resolvedFilesById.isNotEmpty()) {
                    Text("附件 ${detail.resolvedFilesById.size} 个", color = TiduanSemanticColor.textSecondary)
                }
                detail.mediaErrorMessage?.let { Text(it, color = TiduanSemanticColor.error) }
                detail.moderationErrorMessage?.let { Text(it, color = TiduanSemanticColor.error) }
                detail.moderationSuccessMessage?.let { Text(it, color = TiduanSemanticColor.highlight) }
                // Report and withdraw never show together: report needs canReport and no existing
                // report, while withdraw needs only an existing report. Every action button is
                // disabled while a moderation action is submitting.
                if (presentation.canReport && presentation.currentUserReport == null) {
                    TextButton(onClick = { showReportDialog = true }, enabled = !detail.isSubmittingModerationAction) { Text("举报") }
                }
                if (presentation.currentUserReport != null) {
                    TextButton(onClick = onWithdrawReport, enabled = !detail.isSubmittingModerationAction) { Text("撤回举报") }
                }
                // The remove-from-team and delete buttons depend on separate flags, so a user may
                // see both on the same record.
                if (presentation.isCurrentUser) {
                    TextButton(onClick = onRemoveOwn, enabled = !detail.isSubmittingModerationAction) { Text("移出团队") }
                }
                if (presentation.canDelete) {
                    TextButton(onClick = onDelete, enabled = !detail.isSubmittingModerationAction) {
                        Text("删除记录", color = TiduanSemanticColor.error)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}
