/*
 * Hosts the Check-in tab: a saved stack of TeamCheckInSurfaceKey names decides which surface
 * shows, and TeamListViewModel supplies the teams, the landing-page state and storage of the last
 * opened page. TeamCheckInScreen owns the stack and the selected team, member, task, plan and
 * creation mode, and passes callbacks down to TeamCheckInTeamSurface. That function picks one
 * screen per surface key and wires each screen to its own Hilt view model. Editors report a saved
 * team through a completedTeam field, which the surface forwards upward, consumes and then steps
 * back from. The rest of the file renders the team list, its cards and the create/join flow with
 * its two forms.
 */
package com.elberia.tiduan.feature.teams

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanBadge
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanErrorCard
import com.elberia.tiduan.core.design.TiduanLoadingCard
import com.elberia.tiduan.core.design.TiduanPrimaryButton
import com.elberia.tiduan.core.design.TiduanSecondaryButton
import com.elberia.tiduan.core.design.TiduanSelectablePill
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.team.TeamMemberClassRole
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.canManageCheckInItem
import com.elberia.tiduan.core.team.currentMemberFor
import com.elberia.tiduan.core.team.memberManagementMode
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView
import com.elberia.tiduan.feature.home.TiduanHomeViewModel
import com.elberia.tiduan.feature.home.TiduanPersonalExerciseRecordingScreen
import com.elberia.tiduan.feature.home.projectByIdForEditor

/**
 * The Check-in tab. Surfaces stack as in TeamCheckInSurfaceKey: the team list, create/join, a
 * team's day, its info page and the editors, lists and details opened from there. The tab reopens
 * the last team when the landing page says so.
 */
@Composable
fun TeamCheckInScreen(
    currentUserId: String,
    currentUserName: String,
    modifier: Modifier = Modifier,
    bottomContentPadding: Dp = 0.dp,
    requestedToken: String? = null,
    onRequestedTokenConsumed: (String) -> Unit = {},
    onGlobalNavigationVisibilityChange: (Boolean) -> Unit = {},
    listViewModel: TeamListViewModel = hiltViewModel(),
) {
    // Every emission of the list view model recomposes the tab, so the team lookup, landing
    // resolution and gone-team check below all read this one snapshot.
    val listState by listViewModel.uiState.collectAsStateWithLifecycle()
    // Holds enum names rather than enum values, so rememberSaveable can save it as a list of
    // strings. It is keyed on currentUserId, so another user starts from a fresh stack. The bottom
    // entry is always TeamList: push only appends, pop keeps one entry, popTo keeps the prefix up
    // to its key, and every reset rebuilds [TeamList, ...].
    var stack by rememberSaveable(currentUserId) { mutableStateOf(listOf(TeamCheckInSurfaceKey.TeamList.name)) }
    var selectedTeamId by rememberSaveable(currentUserId) { mutableStateOf<String?>(null) }
    var selectedMemberId by rememberSaveable(currentUserId) { mutableStateOf<String?>(null) }
    var creationMode by rememberSaveable(currentUserId) { mutableStateOf(TeamCheckInCreationMode.task) }
    // Saved, so a recreated activity does not run landing resolution again and reopen a team the
    // user has already left.
    var landingResolved by rememberSaveable(currentUserId) { mutableStateOf(false) }
    // Selected task and plan use remember, not rememberSaveable, so they are null after the
    // activity is recreated. TaskDetail then backs out through its fallback, while TaskEdit,
    // PlanEdit and TaskRecording render nothing.
    var selectedTask by remember(currentUserId) { mutableStateOf<TiduanCheckInTaskView?>(null) }
    var selectedPlan by remember(currentUserId) { mutableStateOf<TiduanCheckInPlanView?>(null) }
    // valueOf only ever sees names written from enum constants through .name, so every stack entry
    // maps back to a key.
    val top = TeamCheckInSurfaceKey.valueOf(stack.last())
    // Null when nothing is selected or when the selected id is not in the list yet, for example
    // before the first load; the branch at the Box routes that case to the team list.
    val team = listState.teams.firstOrNull { it.id == selectedTeamId }

    // Duplicates are allowed: opening TaskDetail from TaskList and then again from another surface
    // leaves two TaskDetail entries.
    fun push(key: TeamCheckInSurfaceKey) {
        stack = stack + key.name
    }
    // The size check keeps the TeamList root, so pop on a one-entry stack does nothing.
    fun pop() {
        if (stack.size > 1) stack = stack.dropLast(1)
    }
    // Cuts the stack after the last occurrence of key. For example, [TeamList, TeamDetail,
    // TeamInfo, MemberManagement, ManagedMemberClassRole] popped to MemberManagement keeps the
    // first four entries. A key not on the stack resets it to the list alone.
    fun popTo(key: TeamCheckInSurfaceKey) {
        val index = stack.lastIndexOf(key.name)
        stack = if (index >= 0) stack.take(index + 1) else listOf(TeamCheckInSurfaceKey.TeamList.name)
    }
    // Replaces the whole stack with list plus detail, however deep the user was. It also stores a
    // teamDetail token, so the tab reopens this team the next time it lands.
    fun openTeam(teamId: String) {
        selectedTeamId = teamId
        stack = listOf(TeamCheckInSurfaceKey.TeamList.name, TeamCheckInSurfaceKey.TeamDetail.name)
        listViewModel.saveLandingPage(currentUserId, TeamCheckInLandingPageToken.teamDetail(teamId))
    }

    // Keyed on the user, so switching users binds the view model to the new user's stored landing
    // page before resolution can use it.
    LaunchedEffect(currentUserId) { listViewModel.bindLandingPageUser(currentUserId) }
    // The landing page is resolved once per user session; a requested token is handed back when used.
    val landingPage = resolveInitialTeamCheckInLandingPage(
        sessionLandingPageToken = requestedToken,
        storedLandingPageToken = listState.storedLandingPageToken,
        isTeamListLoading = listState.isLoading,
        isTeamListLoaded = listState.isTeamListLoaded,
        isStoredLandingPageLoaded = listState.isStoredLandingPageLoaded,
        hasTeamListError = listState.errorMessage != null,
        teamIds = listState.teams.map { it.id },
    )
    // Restarts when either the resolved page or the flag changes. Loading means the team list or
    // the stored token is still pending, so nothing happens yet.
    LaunchedEffect(landingPage, landingResolved) {
        if (landingResolved || landingPage == TeamCheckInInitialLandingPage.Loading) return@LaunchedEffect
        // The flag is set before acting. Because the flag is also a key, the effect restarts, and
        // that rerun returns at the first check instead of opening the team a second time.
        landingResolved = true
        // Only a TeamDetail result opens a team; any other result leaves the list on top.
        if (landingPage is TeamCheckInInitialLandingPage.TeamDetail) openTeam(landingPage.teamId)
        // The requested token is handed back whenever one was given, whether or not it was the one
        // that chose the page.
        requestedToken?.let(onRequestedTokenConsumed)
    }
    // A team that is gone (left, deleted, transferred away) drops every surface that shows it.
    LaunchedEffect(team, listState.isTeamListLoaded) {
        // Requires a finished, non-loading list, so a refresh in flight or a list that has not
        // loaded yet does not count as the team being gone. Example: after the user leaves a team,
        // the forced refresh drops it, and this branch resets to the list.
        if (selectedTeamId != null && listState.teams.none { it.id == selectedTeamId } && listState.isTeamListLoaded && !listState.isLoading) {
            selectedTeamId = null
            stack = listOf(TeamCheckInSurfaceKey.TeamList.name)
            // The stored landing page goes back to Home, so the next visit does not aim at a team
            // that no longer exists.
            listViewModel.saveLandingPage(currentUserId, TeamCheckInLandingPageToken.Home)
        }
    }
    // Only the team list and a team's day keep the app's global navigation; every deeper surface
    // hides it.
    val globalNavigationSurface = when (top) {
        TeamCheckInSurfaceKey.TeamList -> TeamCheckInGlobalNavigationSurface.TeamList
        TeamCheckInSurfaceKey.TeamDetail -> TeamCheckInGlobalNavigationSurface.TeamRecordList
        else -> TeamCheckInGlobalNavigationSurface.Hidden
    }
    // Keyed on the category, so the callback fires only when visibility can change. Moving from
    // TeamInfo to TaskList, for example, keeps Hidden and makes no call.
    LaunchedEffect(globalNavigationSurface) {
        onGlobalNavigationVisibilityChange(globalNavigationSurface != TeamCheckInGlobalNavigationSurface.Hidden)
    }
    // The team list has no target. BackHandler is then disabled, so system back falls through to
    // handlers outside this tab.
    val backTarget = when (top) {
        TeamCheckInSurfaceKey.TeamList -> null
        TeamCheckInSurfaceKey.TeamDetail, TeamCheckInSurfaceKey.CreateJoin -> TeamCheckInSystemBackTarget.TeamList
        TeamCheckInSurfaceKey.TeamInfo -> TeamCheckInSystemBackTarget.TeamDetail
        // A managed member's class-role editor returns to the management list even if other
        // entries were pushed above it.
        TeamCheckInSurfaceKey.ManagedMemberClassRole -> TeamCheckInSystemBackTarget.MemberManagement
        else -> TeamCheckInSystemBackTarget.ParentSurface
    }
    // Disabled when backTarget is null. The null arm below exists because backTarget is nullable
    // and the when must cover it.
    BackHandler(enabled = backTarget != null) {
        when (backTarget) {
            TeamCheckInSystemBackTarget.TeamList -> {
                popTo(TeamCheckInSurfaceKey.TeamList)
                // Going back to the list also resets the landing page to Home, the same as the
                // detail screen's own back button.
                listViewModel.saveLandingPage(currentUserId, TeamCheckInLandingPageToken.Home)
            }
            TeamCheckInSystemBackTarget.TeamDetail -> popTo(TeamCheckInSurfaceKey.TeamDetail)
            TeamCheckInSystemBackTarget.TeamInfo -> popTo(TeamCheckInSurfaceKey.TeamInfo)
            TeamCheckInSystemBackTarget.MemberManagement -> popTo(TeamCheckInSurfaceKey.MemberManagement)
            TeamCheckInSystemBackTarget.ParentSurface, null -> pop()
        }
    }

    // The bottom padding keeps the content clear of the host's bottom navigation, whose height is
    // passed in.
    Box(modifier = modifier.padding(bottom = bottomContentPadding)) {
        // && binds tighter than ||, so the list shows when it is on top, or when the team cannot
        // be found and create/join is not on top. For example, the stack [TeamList, TeamDetail]
        // shows the list until the list load finds the team, with the stack left as it is.
        if (top == TeamCheckInSurfaceKey.TeamList || team == null && top != TeamCheckInSurfaceKey.CreateJoin) {
            TeamList(
                uiState = listState,
                onSelectTeam = ::openTeam,
                onCreate = { push(TeamCheckInSurfaceKey.CreateJoin) },
                onRefresh = { listViewModel.refresh(force = true) },
            )
        } else if (top == TeamCheckInSurfaceKey.CreateJoin) {
            // The user's count of created teams is taken from the loaded list and handed to
            // createTeam in the form.
            TeamCreateJoinScreen(
                currentUserName = currentUserName,
                currentUserCreatedTeamCount = listState.teams.count { it.creatorUserId == currentUserId },
                onBack = ::pop,
                onCompleted = { teamId ->
                    listViewModel.refresh(force = true)
                    selectedTeamId = teamId
                    stack = listOf(TeamCheckInSurfaceKey.TeamList.name, TeamCheckInSurfaceKey.TeamDetail.name)
                    listViewModel.saveLandingPage(currentUserId, TeamCheckInLandingPageToken.teamDetail(teamId))
                },
            )
        } else if (team != null) {
            // Selections live here and are passed down as values; the team surface writes them
            // back through the on-select callbacks before it pushes the surface that reads them.
            TeamCheckInTeamSurface(
                surface = top,
                team = team,
                currentUserId = currentUserId,
                selectedMemberId = selectedMemberId,
                creationMode = creationMode,
                selectedTask = selectedTask,
                selectedPlan = selectedPlan,
                onNavigate = { key -> push(key) },
                onBack = ::pop,
                onBackToList = {
                    popTo(TeamCheckInSurfaceKey.TeamList)
                    listViewModel.saveLandingPage(currentUserId, TeamCheckInLandingPageToken.Home)
                },
                onTeamUpdated = { updated -> listViewModel.replaceTeam(updated) },
                onTeamGone = {
                    selectedTeamId = null
                    stack = listOf(TeamCheckInSurfaceKey.TeamList.name)
                    listViewModel.saveLandingPage(currentUserId, TeamCheckInLandingPageToken.Home)
                    listViewModel.refresh(force = true)
                },
                onSelectMember = { selectedMemberId = it },
                onCreationModeChange = { creationMode = it },
                onSelectTask = { selectedTask = it },
                onSelectPlan = { selectedPlan = it },
            )
        }
    }
}

/**
 * The surfaces of one team; each editor reports its saved team through onTeamUpdated.
 */
@Composable
private fun TeamCheckInTeamSurface(
    surface: TeamCheckInSurfaceKey,
    team: TeamView,
    currentUserId: String,
    selectedMemberId: String?,
    creationMode: TeamCheckInCreationMode,
    selectedTask: TiduanCheckInTaskView?,
    selectedPlan: TiduanCheckInPlanView?,
    onNavigate: (TeamCheckInSurfaceKey) -> Unit,
    onBack: () -> Unit,
    onBackToList: () -> Unit,
    onTeamUpdated: (TeamView) -> Unit,
    onTeamGone: () -> Unit,
    onSelectMember: (String?) -> Unit,
    onCreationModeChange: (TeamCheckInCreationMode) -> Unit,
    onSelectTask: (TiduanCheckInTaskView?) -> Unit,
    onSelectPlan: (TiduanCheckInPlanView?) -> Unit,
) {
    // One membership view model serves the whole team surface: the detail, info and task detail
    // screens read its entitlement, and the membership screen reads its full state.
    val membershipViewModel: TiduanMembershipViewModel = hiltViewModel()
    val membershipState by membershipViewModel.uiState.collectAsStateWithLifecycle()
    // Reloads membership whenever the shown team changes.
    LaunchedEffect(team.id) { membershipViewModel.loadTeamMembership(team.id) }
    // Resolved against the current team, so a member removed since selection gives null, and the
    // class-role editor below then renders nothing.
    val member = selectedMemberId?.let { id -> team.members.firstOrNull { it.id == id } }
    // Null when the current user is not among the team's members.
    val currentMember = team.currentMemberFor(currentUserId)
    when (surface) {
        // The detail screen's back leaves the team entirely, through onBackToList, not pop.
        TeamCheckInSurfaceKey.TeamDetail -> TeamCheckInDetailScreen(
            team = team,
            currentUserId = currentUserId,
            teamEntitlement = membershipState.entitlement,
            onBack = onBackToList,
            onOpenTeamInfo = { onNavigate(TeamCheckInSurfaceKey.TeamInfo) },
            onOpenTeamMembership = { onNavigate(TeamCheckInSurfaceKey.TeamMembership) },
            onOpenTask = { task ->
                onSelectTask(task)
                onNavigate(TeamCheckInSurfaceKey.TaskDetail)
            },
            onCreateCheckIn = {
                onCreationModeChange(TeamCheckInCreationMode.task)
                onNavigate(TeamCheckInSurfaceKey.TeamCreate)
            },
            onOpenInviteSettings = { onNavigate(TeamCheckInSurfaceKey.InviteSettings) },
        )
        // onNavigate is passed straight through, so the info page can push any surface key, for
        // example MemberManagement or TeamProfileEdit.
        TeamCheckInSurfaceKey.TeamInfo -> TeamInfoScreen(
            team = team,
            currentUserId = currentUserId,
            teamEntitlement = membershipState.entitlement,
            onBack = onBack,
            onNavigate = onNavigate,
            onSelectMember = onSelectMember,
            onEditTask = { task ->
                onSelectTask(task)
                onNavigate(TeamCheckInSurfaceKey.TaskEdit)
            },
            onSelectTask = { task ->
                onSelectTask(task)
                onNavigate(TeamCheckInSurfaceKey.TaskDetail)
            },
            onEditPlan = { plan ->
                onSelectPlan(plan)
                onNavigate(TeamCheckInSurfaceKey.PlanEdit)
            },
            onTeamGone = onTeamGone,
        )
        // Nickname and class role share one branch and one view model; the surface key only picks
        // which editor to show.
        TeamCheckInSurfaceKey.CurrentMemberNickname, TeamCheckInSurfaceKey.CurrentMemberClassRole -> {
            val viewModel: TeamCurrentMemberEditViewModel = hiltViewModel()
            val state by viewModel.uiState.collectAsStateWithLifecycle()
            // When a save completes, the saved team is forwarded, the completion is cleared so
            // this effect does not fire again for the same team, and then the editor steps back.
            LaunchedEffect(state.completedTeam) {
                state.completedTeam?.let { onTeamUpdated(it); viewModel.consumeCompletion(); onBack() }
            }
            // The effect above is already registered, so a completion still in flight is handled
            // even if the member has since disappeared and nothing is drawn.
            if (currentMember == null) return
            if (surface == TeamCheckInSurfaceKey.CurrentMemberNickname) {
                TeamCurrentMemberNicknameEditScreen(
                    member = currentMember,
                    team = team,
                    uiState = state,
                    onBack = onBack,
                    onBindMember = viewModel::bindNickname,
                    onClearError = viewModel::clearError,
                    onNicknameChange = viewModel::updateNickname,
                    onSave = { viewModel.saveNickname(team) },
                )
            } else {
                TeamCurrentMemberClassRoleEditScreen(
                    member = currentMember,
                    team = team,
                    uiState = state,
                    onBack = onBack,
                    onBindMember = viewModel::bindClassRole,
                    onClearError = viewModel::clearError,
                    onClassRoleChange = viewModel::selectClassRole,
                    onSave = { viewModel.saveClassRole(team, currentMember) },
                    onStudentNumberChange = viewModel::updateStudentNumber,
                )
            }
        }
        // Same completion pattern as the member editors: forward the team, consume, pop.
        TeamCheckInSurfaceKey.InviteSettings -> {
            val viewModel: TeamInviteSettingsViewModel = hiltViewModel()
            val state by viewModel.uiState.collectAsStateWithLifecycle()
            LaunchedEffect(state.completedTeam) {
                state.completedTeam?.let { onTeamUpdated(it); viewModel.consumeCompletion(); onBack() }
            }
            TeamInviteSettingsScreen(
                team = team,
                uiState = state,
                onBack = onBack,
                onBindTeam = viewModel::bindTeam,
                onClearError = viewModel::clearError,
                onSave = { viewModel.save(team) },
                onToggleInviteJoinEnabled = viewModel::setInviteJoinEnabled,
                onToggleMemberCheckinManagementEnabled = viewModel::setMemberCheckinManagementEnabled,
            )
        }
        // Management and the managed member's class-role editor share this branch. Only the
        // class-role surface pops on completion, so removing a member or changing admin rights
        // updates the team and keeps the management list open.
        TeamCheckInSurfaceKey.MemberManagement, TeamCheckInSurfaceKey.ManagedMemberClassRole -> {
            val viewModel: TeamMemberManagementViewModel = hiltViewModel()
            val state by viewModel.uiState.collectAsStateWithLifecycle()
            LaunchedEffect(state.completedTeam) {
                state.completedTeam?.let {
                    onTeamUpdated(it)
                    viewModel.consumeCompletion()
                    if (surface == TeamCheckInSurfaceKey.ManagedMemberClassRole) onBack()
                }
            }
            // A null mode means the user has no management mode for this team, and the management
            // screen is not drawn.
            val mode = team.memberManagementMode(currentUserId)
            if (surface == TeamCheckInSurfaceKey.MemberManagement && mode != null) {
                TeamMemberManagementScreen(
                    currentUserId = currentUserId,
                    mode = mode,
                    team = team,
                    uiState = state,
                    onBack = onBack,
                    onClearError = viewModel::clearError,
                    onEditClassRole = { managed ->
                        onSelectMember(managed.id)
                        onNavigate(TeamCheckInSurfaceKey.ManagedMemberClassRole)
                    },
                    onRemoveMember = { managed -> viewModel.removeMember(team, managed) },
                    onSetMemberAdmin = { managed, isAdmin -> viewModel.setMemberAdmin(team, managed, isAdmin) },
                )
            } else if (member != null) {
                TeamManagedMemberClassRoleEditScreen(
                    member = member,
                    team = team,
                    uiState = state,
                    onBack = onBack,
                    onBindMember = viewModel::bindManagedClassRole,
                    onClearError = viewModel::clearError,
                    onClassRoleChange = viewModel::selectClassRole,
                    onSave = { viewModel.saveManagedClassRole(team, member) },
                    onStudentNumberChange = viewModel::updateStudentNumber,
                )
            }
        }
        // Reads the shared membership state, so a purchase made here is what the detail and task
        // screens see after stepping back.
        TeamCheckInSurfaceKey.TeamMembership -> TiduanMembershipScreen(
            team = team,
            uiState = membershipState,
            onBack = onBack,
            onLoadTeamMembership = membershipViewModel::loadTeamMembership,
            onPurchase = { plan, provider -> membershipViewModel.purchaseTeamMembership(team.id, plan, provider) },
            onClearPaymentResult = membershipViewModel::clearPaymentResult,
        )
        // Same completion pattern: the saved profile replaces the team in the list view model
        // before stepping back.
        TeamCheckInSurfaceKey.TeamProfileEdit -> {
            val viewModel: TeamProfileEditViewModel = hiltViewModel()
            val state by viewModel.uiState.collectAsStateWithLifecycle()
            LaunchedEffect(state.completedTeam) {
                state.completedTeam?.let { onTeamUpdated(it); viewModel.consumeCompletion(); onBack() }
            }
            TeamProfileEditScreen(
                team = team,
                uiState = state,
                onBack = onBack,
                onBindTeam = viewModel::bindTeam,
                onClearError = viewModel::clearError,
                onLoadEducationGrades = viewModel::loadEducationGradesIfNeeded,
                onNameChange = viewModel::updateName,
                onSave = { viewModel.save(team) },
                onSchoolNameChange = viewModel::updateSchoolName,
                onSelectEducationGrade = viewModel::selectEducationGrade,
            )
        }
        // After a transfer, the returned team replaces the old one. If the user can no longer see
        // it, the list loses it and the gone-team effect resets the tab.
        TeamCheckInSurfaceKey.TeamTransfer -> {
            val viewModel: TeamTransferViewModel = hiltViewModel()
            val state by viewModel.uiState.collectAsStateWithLifecycle()
            LaunchedEffect(state.completedTeam) {
                state.completedTeam?.let { onTeamUpdated(it); viewModel.consumeCompletion(); onBack() }
            }
            TeamTransferScreen(
                currentUserId = currentUserId,
                team = team,
                uiState = state,
                onBack = onBack,
                onClearError = viewModel::clearError,
                onTransfer = { target -> viewModel.transfer(team, target) },
            )
        }
        // Loads all plans for the team whenever its id changes; the screen reads only the list
        // part of the state.
        TeamCheckInSurfaceKey.PlanList -> {
            val viewModel: TeamPlanListViewModel = hiltViewModel()
            val state by viewModel.uiState.collectAsStateWithLifecycle()
            LaunchedEffect(team.id) { viewModel.showAllPlans(team.id) }
            TeamPlanListScreen(
                currentUserId = currentUserId,
                team = team,
                uiState = state.list,
                onBack = onBack,
                onClearDeleteError = viewModel::clearDeleteError,
                onDeletePlan = viewModel::deletePlan,
                onEditPlan = { plan ->
                    onSelectPlan(plan)
                    onNavigate(TeamCheckInSurfaceKey.PlanEdit)
                },
                onLoadMore = viewModel::loadMorePlans,
                onRefresh = { viewModel.refreshPlans(force = true) },
                onSelectTab = viewModel::selectTab,
            )
        }
        // Loads all tasks for the team on each change of team id, the same as the plan list.
        TeamCheckInSurfaceKey.TaskList -> {
            val viewModel: TeamTaskListViewModel = hiltViewModel()
            val state by viewModel.uiState.collectAsStateWithLifecycle()
            LaunchedEffect(team.id) { viewModel.showAllTasks(team.id) }
            // The Box lets the notification primer overlay the bottom of the task list.
            Box {
                TeamTaskListScreen(
                    currentUserId = currentUserId,
                    team = team,
                    uiState = state.list,
                    onBack = onBack,
                    onClearDeleteError = viewModel::clearDeleteError,
                    onDeleteTask = viewModel::deleteTask,
                    onEditTask = { task ->
                        onSelectTask(task)
                        onNavigate(TeamCheckInSurfaceKey.TaskEdit)
                    },
                    onLoadMore = viewModel::loadMoreTasks,
                    onRefresh = { viewModel.refreshTasks(force = true) },
                    onSelectStatus = viewModel::selectStatus,
                    onSelectTask = { task ->
                        onSelectTask(task)
                        onNavigate(TeamCheckInSurfaceKey.TaskDetail)
                    },
                )
                TeamNotificationTaskListPrimer(
                    currentUserId = currentUserId,
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
        }
        // A task deleted from its editor leaves its detail nothing to show, so that surface steps back too.
        TeamCheckInSurfaceKey.TaskDetail -> selectedTask?.let { task ->
            TeamTaskDetailScreen(
                currentUserId = currentUserId,
                team = team,
                initialTask = task,
                teamEntitlement = membershipState.entitlement,
                onBack = onBack,
                onEditTask = { edited ->
                    onSelectTask(edited)
                    onNavigate(TeamCheckInSurfaceKey.TaskEdit)
                },
                onOpenTeamMembership = { onNavigate(TeamCheckInSurfaceKey.TeamMembership) },
                onTaskUpdated = { updated -> onSelectTask(updated) },
                onRecordTask = { onNavigate(TeamCheckInSurfaceKey.TaskRecording) },
            )
        } ?: LaunchedEffect(Unit) { onBack() }
        // A task that needs media is recorded with the Home tab's recording screen; the task is
        // among the pending targets it submits to.
        TeamCheckInSurfaceKey.TaskRecording -> selectedTask?.let { task ->
            val homeViewModel: TiduanHomeViewModel = hiltViewModel()
            val homeState by homeViewModel.uiState.collectAsStateWithLifecycle()
            val project = homeState.projectByIdForEditor(task.project.id)
            LaunchedEffect(task.id) { homeViewModel.refreshHome() }
            if (project == null) {
                TiduanLoadingCard(text = stringResource(R.string.team_tasks_loading))
            } else {
                // Only the task's own variant is pending, so the recording screen submits toward
                // this single target.
                TiduanPersonalExerciseRecordingScreen(
                    project = project,
                    pendingVariantIds = setOf(task.projectVariant.id),
                    uiState = homeState,
                    onBack = onBack,
                    onDismissError = homeViewModel::clearRecordingError,
                    onJumpRopeSensitivityChange = homeViewModel::updateJumpRopeRecognitionSensitivity,
                    onSubmit = { variantId, resultText, note, matchScoreInput, photoUploads, videoUpload, targets ->
                        homeViewModel.submitPersonalManualRecord(
                            project, variantId, resultText, note, matchScoreInput, photoUploads, videoUpload, targets,
                        ) { onBack() }
                    },
                )
            }
        }
        // Deletion is offered when the current user may manage an item made by the task's creator.
        TeamCheckInSurfaceKey.TaskEdit -> selectedTask?.let { task ->
            TeamTaskFormScreen(
                mode = TeamTaskFormScreenMode.Edit(
                    team = team,
                    task = task,
                    canDelete = team.canManageCheckInItem(currentUserId, task.creator.id),
                ),
                onBack = onBack,
                onCompleted = { completion ->
                    onSelectTask(if (completion.action == TeamTaskFormAction.deleted) null else completion.task)
                    onBack()
                },
            )
        }
        // Any completion clears the selected plan, whether it was a save or a deletion.
        TeamCheckInSurfaceKey.PlanEdit -> selectedPlan?.let { plan ->
            TeamPlanFormScreen(
                mode = TeamPlanFormScreenMode.Edit(
                    canDelete = team.canManageCheckInItem(currentUserId, plan.creator.id),
                    plan = plan,
                    team = team,
                ),
                onBack = onBack,
                onCompleted = {
                    onSelectPlan(null)
                    onBack()
                },
            )
        }
        // The creation mode picks the form. Either form can switch the mode through
        // onCreationModeChange, which swaps the form in place without touching the stack. The
        // detail screen resets the mode to task before it pushes TeamCreate.
        TeamCheckInSurfaceKey.TeamCreate -> if (creationMode == TeamCheckInCreationMode.task) {
            TeamTaskFormScreen(
                mode = TeamTaskFormScreenMode.Create(team),
                onBack = onBack,
                onCompleted = { onBack() },
                creationMode = creationMode,
                onCreationModeChange = onCreationModeChange,
            )
        } else {
            TeamPlanFormScreen(
                mode = TeamPlanFormScreenMode.Create(team),
                onBack = onBack,
                onCompleted = { onBack() },
                creationMode = creationMode,
                onCreationModeChange = onCreationModeChange,
            )
        }
        // The project editor belongs to the Home tab; nothing opens it from here.
        TeamCheckInSurfaceKey.PlanProjectEditor,
        TeamCheckInSurfaceKey.TeamList,
        TeamCheckInSurfaceKey.CreateJoin -> Unit
    }
}

/**
 * The notification primer of the task list; the repository decides when it shows again.
 */
@Composable
private fun TeamNotificationTaskListPrimer(
    currentUserId: String,
    modifier: Modifier = Modifier,
    viewModel: TeamNotificationTaskListPrimerViewModel = hiltViewModel(),
) {
    // Visibility and dismissal are decided by the view model; this composable only draws the card
    // and requests the permission.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // From Android 13 reminders need the runtime permission; the primer leads to its request.
    val shouldRequestNotificationPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    // The result callback is empty; whether the user grants the permission is not read here.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Keyed only on the user, so the view model receives the permission need as measured at the
    // first composition for that user.
    LaunchedEffect(currentUserId) { viewModel.bindUser(currentUserId, shouldRequestNotificationPermission) }
    // Returns before drawing anything, which also leaves the task list beneath fully visible.
    if (!state.isVisible) return
    TiduanCard(modifier = modifier.fillMaxWidth().padding(16.dp)) {
        Text(
            text = "打开通知，任务开始和截止前会提醒你打卡。",
            color = TiduanSemanticColor.textPrimary,
        )
        // Dismissal comes first; the system prompt follows only when the permission is still
        // missing. Below Android 13 the flag is false, so the button only dismisses.
        TiduanSecondaryButton(text = "知道了", onClick = {
            viewModel.dismiss()
            if (shouldRequestNotificationPermission) permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * My teams and classes with their pending check-in counts, below the create/join card.
 */
@Composable
internal fun TeamList(
    uiState: TeamListUiState,
    onSelectTeam: (String) -> Unit,
    onCreate: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Built on every composition; it only supplies the card's title, subtitle and button texts.
    val actionCard = TeamListActionCardPresentation()
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The action card is always the first item. Its single button joins the create and join
        // labels, and the screen it opens offers both modes.
        item {
            TiduanCard(modifier = Modifier.fillMaxWidth()) {
                Text(actionCard.title, color = TiduanSemanticColor.textPrimary, style = MaterialTheme.typography.titleMedium)
                Text(actionCard.subtitle, color = TiduanSemanticColor.textSecondary)
                TiduanPrimaryButton(
                    text = "${actionCard.createButtonText} / ${actionCard.joinButtonText}",
                    onClick = onCreate,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // The error card stays above any teams already shown; retry forces a refresh.
        uiState.errorMessage?.let { message ->
            item {
                TiduanErrorCard(
                    message = message,
                    actionText = stringResource(R.string.team_check_in_retry),
                    onAction = onRefresh,
                )
            }
        }
        // The loading card shows only while no teams are cached, so a refresh over a filled list
        // keeps the cards in place.
        if (uiState.isLoading && uiState.teams.isEmpty()) {
            item { TiduanLoadingCard(text = stringResource(R.string.team_tasks_loading)) }
        }
        // Items are keyed by team id, so cards keep their state when the list reorders. A team
        // without an entry in the counts map shows 0 pending.
        items(items = uiState.teams, key = { it.id }) { team ->
            val pendingCount = uiState.pendingCheckInCountsByTeamId[team.id] ?: 0
            // Remembered per callback and team, so the click handler stays the same object across
            // recompositions until one of them changes.
            val onClick = remember(onSelectTeam, team) { TeamCheckInScreenKtTeamList11311(onSelectTeam, team) }
            TeamCard(pendingCount = pendingCount, team = team, onClick = onClick)
        }
    }
}

/**
 * Draws one team card from its list presentation. The pending badge shows only when the
 * presentation gives badge text. Info items and the invite code item print in one list, with the
 * code prefixed by a label, and the avatar grid appears as its accessibility label in plain text.
 */
@Composable
internal fun TeamCard(
    pendingCount: Int,
    team: TeamView,
    onClick: () -> Unit,
) {
    val presentation = team.teamListCardPresentation(pendingCheckInCount = pendingCount)
    TiduanCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = presentation.title,
                modifier = Modifier.weight(1f),
                color = TiduanSemanticColor.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            presentation.pendingCheckInBadgeText?.let { badge ->
                TiduanBadge(text = badge, containerColor = TiduanSemanticColor.highlight, contentColor = TiduanSemanticColor.surfaceLight)
            }
        }
        presentation.description?.let { Text(it, color = TiduanSemanticColor.textSecondary) }
        (presentation.infoItems + presentation.inviteCodeItem).forEach { item ->
            Text(
                text = if (item.kind == TeamListCardInfoKind.InviteCode) "编号 ${item.text}" else item.text,
                color = TiduanSemanticColor.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(presentation.avatarGrid.accessibilityLabel, color = TiduanSemanticColor.textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Create a team or a class, or join one by its invite code after previewing it.
 */
@Composable
internal fun TeamCreateJoinScreen(
    currentUserName: String,
    currentUserCreatedTeamCount: Int,
    onBack: () -> Unit,
    onCompleted: (String) -> Unit,
    viewModel: TeamCreateJoinViewModel = hiltViewModel(),
) {
    // Create and join keep separate sub-states in one view model, so switching modes keeps what
    // was typed in each form.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val createState = state.createState
    val joinState = state.joinState
    // Runs each time the screen enters composition. The display name is filled from the user's
    // name only while it is empty, so a name already typed is kept.
    LaunchedEffect(Unit) {
        viewModel.loadEducationGrades()
        if (joinState.displayName.isEmpty()) viewModel.updateJoinDisplayName(currentUserName)
    }
    // Either id completes the flow, with the create id checked first. The completion is consumed
    // before onCompleted so the ids clear and the effect cannot report the same team twice.
    LaunchedEffect(createState.createdOrJoinedTeamId, joinState.createdOrJoinedTeamId) {
        val teamId = createState.createdOrJoinedTeamId ?: joinState.createdOrJoinedTeamId ?: return@LaunchedEffect
        viewModel.consumeCompletion()
        onCompleted(teamId)
    }
    // Back is disabled while either form is submitting, so the screen cannot be left with a
    // request in flight.
    TeamInfoRelatedScreenLayout(
        title = if (state.selectedMode == TeamCreateJoinMode.create) "创建小队或班级" else "加入小队或班级",
        onBack = onBack,
        backEnabled = !createState.isSubmitting && !joinState.isSubmitting,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TiduanSelectablePill(
                text = "创建",
                selected = state.selectedMode == TeamCreateJoinMode.create,
                onClick = { viewModel.selectMode(TeamCreateJoinMode.create) },
            )
            TiduanSelectablePill(
                text = "加入",
                selected = state.selectedMode == TeamCreateJoinMode.join,
                onClick = { viewModel.selectMode(TeamCreateJoinMode.join) },
            )
        }
        // Only the selected mode's form is composed; the other form's state stays in the view
        // model.
        if (state.selectedMode == TeamCreateJoinMode.create) {
            TeamCreateForm(createState, currentUserCreatedTeamCount, viewModel)
        } else {
            TeamJoinForm(joinState, viewModel)
        }
    }
}

/**
 * A team needs only a name, while a class is built from a school, a grade and a class name. The
 * type pills switch which fields show, and the length warning and create button sit below them.
 */
@Composable
private fun TeamCreateForm(
    createState: TeamCreateUiState,
    currentUserCreatedTeamCount: Int,
    viewModel: TeamCreateJoinViewModel,
) {
    TiduanCard(modifier = Modifier.fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(TeamType.team, TeamType.class_).forEach { type ->
                TiduanSelectablePill(
                    text = stringResource(if (type == TeamType.class_) R.string.team_create_join_type_class else R.string.team_create_join_type_team),
                    selected = createState.teamType == type,
                    onClick = { viewModel.selectCreateTeamType(type) },
                )
            }
        }
        if (createState.teamType == TeamType.team) {
            OutlinedTextField(
                value = createState.teamName,
                onValueChange = viewModel::updateTeamName,
                label = { Text(stringResource(R.string.team_profile_edit_name)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            OutlinedTextField(
                value = createState.schoolName,
                onValueChange = viewModel::updateCreateSchoolName,
                label = { Text(stringResource(R.string.team_profile_edit_school_name)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(stringResource(R.string.team_profile_edit_grade), color = TiduanSemanticColor.textSecondary)
            // Grades lay out four per row in a scroll area capped at 240dp; for example, 10 grades
            // make rows of 4, 4 and 2.
            Column(modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp).verticalScroll(rememberScrollState())) {
                createState.educationGrades.chunked(4).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        row.forEach { grade ->
                            TiduanSelectablePill(
                                text = grade.name,
                                selected = createState.selectedEducationGradeId == grade.id,
                                onClick = { viewModel.selectEducationGrade(grade.id) },
                            )
                        }
                    }
                }
            }
            // Class-name suggestions plus the custom option lay out five per row. The custom
            // option is labelled from resources instead of its raw value, and choosing it reveals
            // the text field below.
            Text(stringResource(R.string.team_profile_edit_class_section), color = TiduanSemanticColor.textSecondary)
            (TeamCreateClassNameSuggestions + TeamCreateCustomClassNameOption).chunked(5).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    row.forEach { option ->
                        TiduanSelectablePill(
                            text = if (option == TeamCreateCustomClassNameOption) stringResource(R.string.team_profile_edit_custom_option) else option,
                            selected = createState.selectedClassName == option,
                            onClick = { viewModel.selectClassName(option) },
                        )
                    }
                }
            }
            if (createState.isCustomClassNameSelected) {
                OutlinedTextField(
                    value = createState.customClassName,
                    onValueChange = viewModel::updateCustomClassName,
                    label = { Text(stringResource(R.string.team_profile_edit_custom_class_name)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // The warning shows while the name is too long; the create button stays enabled
        // regardless.
        if (createState.isCreationNameTooLong) {
            Text(createState.nameLengthWarningMessage, color = TiduanSemanticColor.error)
        }
    }
    // Dismissing the error clears only the create error; the join error is kept.
    createState.errorMessage?.let { message ->
        TiduanErrorCard(message = message, actionText = stringResource(R.string.team_info_error_dismiss), onAction = viewModel::clearCreateError)
    }
    // The user's created-team count is handed to createTeam. The button is disabled while
    // submitting or checking access, but shows its spinner only while submitting.
    TiduanPrimaryButton(
        text = stringResource(R.string.team_check_in_form_create),
        onClick = { viewModel.createTeam(currentUserCreatedTeamCount) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !createState.isSubmitting && !createState.isCheckingCreationAccess,
        loading = createState.isSubmitting,
    )
}

/**
 * Joining is two steps: the invite code is previewed first, and the name field, class role and
 * join button appear only once a preview exists.
 */
@Composable
private fun TeamJoinForm(
    joinState: TeamJoinUiState,
    viewModel: TeamCreateJoinViewModel,
) {
    TiduanCard(modifier = Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = joinState.inviteCode,
            onValueChange = viewModel::updateInviteCode,
            label = { Text("邀请编号") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Disabled while a preview is loading, so one code is not looked up twice at once.
        TiduanSecondaryButton(
            text = "查看",
            onClick = viewModel::previewInviteCode,
            modifier = Modifier.fillMaxWidth(),
            enabled = !joinState.isPreviewing,
            loading = joinState.isPreviewing,
        )
    }
    joinState.preview?.let { preview ->
        val presentation = preview.teamPreviewResultPresentation(joinState.inviteCode)
        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            Text("${presentation.title} · ${presentation.typeText}", color = TiduanSemanticColor.textPrimary, style = MaterialTheme.typography.titleMedium)
            presentation.infoItems.forEach { Text(it.text, color = TiduanSemanticColor.textSecondary) }
            OutlinedTextField(
                value = joinState.displayName,
                onValueChange = viewModel::updateJoinDisplayName,
                label = { Text(stringResource(R.string.team_current_member_nickname_label)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Class role pills appear only when joining a class; a student number is asked for
            // only when the student role is chosen.
            if (preview.teamType == TeamType.class_) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(TeamMemberClassRole.teacher, TeamMemberClassRole.student).forEach { role ->
                        TiduanSelectablePill(
                            text = stringResource(if (role == TeamMemberClassRole.teacher) R.string.team_create_join_class_role_teacher else R.string.team_create_join_class_role_student),
                            selected = joinState.classRole == role,
                            onClick = { viewModel.selectClassRole(role) },
                        )
                    }
                }
                if (joinState.classRole == TeamMemberClassRole.student) {
                    OutlinedTextField(
                        value = joinState.studentNumber,
                        onValueChange = viewModel::updateStudentNumber,
                        label = { Text(stringResource(R.string.team_create_join_student_number_label)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // Disabled while a join is submitting; the result arrives through the join state's
            // completion id, which the screen's effect reports.
            TiduanPrimaryButton(
                text = "加入",
                onClick = viewModel::joinTeam,
                modifier = Modifier.fillMaxWidth(),
                enabled = !joinState.isSubmitting,
                loading = joinState.isSubmitting,
            )
        }
    }
    // The join error has no action button, unlike the create error, so it stays until the view
    // model replaces or clears it.
    joinState.errorMessage?.let { message -> TiduanErrorCard(message = message) }
}
