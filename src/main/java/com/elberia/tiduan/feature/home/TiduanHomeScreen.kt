/*
 * Hosts the home tab's own navigation graph, reaching from the project grid and activity calendar
 * to project management, project editing, recording and record pages. State comes from two view
 * models. TiduanHomeViewModel owns the lists, the editor and the recording state, while
 * ProfileViewModel backs the record detail and edit screens reused from the profile feature. Pages
 * receive state and callbacks, never the view models, and every navigate or pop goes through the
 * local controller inside TiduanHomeScreen. On the detail route, two effects select the record and
 * keep the profile side in step with the home's selected record whenever either changes.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FitnessCenter
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanConfirmationDialog
import com.elberia.tiduan.core.design.TiduanErrorCard
import com.elberia.tiduan.core.design.TiduanLoadingCard
import com.elberia.tiduan.core.design.TiduanNavigationBackButton
import com.elberia.tiduan.core.design.TiduanPrimaryButton
import com.elberia.tiduan.core.design.TiduanSecondaryButton
import com.elberia.tiduan.core.design.TiduanSelectablePill
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.design.TiduanTopNavigationBar
import com.elberia.tiduan.core.design.tiduanReturnPageNavEnterTransition
import com.elberia.tiduan.core.design.tiduanReturnPageNavExitTransition
import com.elberia.tiduan.core.design.tiduanReturnPageNavPopEnterTransition
import com.elberia.tiduan.core.design.tiduanReturnPageNavPopExitTransition
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import com.elberia.tiduan.core.tiduan.TiduanProjectRules
import com.elberia.tiduan.core.tiduan.TiduanProjectVariantDraft
import com.elberia.tiduan.core.tiduan.tiduanExerciseIconResourceId
import com.elberia.tiduan.feature.profile.ProfileRecordDetailScreen
import com.elberia.tiduan.feature.profile.ProfileRecordEditScreen
import com.elberia.tiduan.feature.profile.ProfileViewModel

/**
 * 首页 Tab：体锻项目、今日待打卡、活动日历，以及项目管理、项目编辑、记录与详情页面。
 *
 * Only the home route shows the global navigation bar; every pushed page hides it.
 */
@Composable
fun TiduanHomeScreen(
    modifier: Modifier = Modifier,
    bottomContentPadding: Dp = 0.dp,
    onGlobalNavigationVisibilityChange: (Boolean) -> Unit = {},
    viewModel: TiduanHomeViewModel = hiltViewModel(),
    profileViewModel: ProfileViewModel = hiltViewModel(),
) {
    // The State holder itself is kept, not just its value, so the record-detail actions that
    // receive it read the state at the time they run, not a copy from this composition.
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
    val profileUiState by profileViewModel.uiState.collectAsStateWithLifecycle()
    val navigationController = rememberNavController()
    // The route here is the destination's pattern, e.g. the Recording pattern with its
    // placeholder, not the filled-in project id.
    val navigationEntry by navigationController.currentBackStackEntryAsState()
    val currentRoute = navigationEntry?.destination?.route
    LaunchedEffect(currentRoute, onGlobalNavigationVisibilityChange) {
        // A null route counts as home, so the global bar stays shown at startup before the graph
        // reports a destination.
        onGlobalNavigationVisibilityChange(currentRoute == null || currentRoute == HomeRoute.Home.route)
    }

    // Every route uses the same return-page transitions for push and pop.
    NavHost(
        navController = navigationController,
        startDestination = HomeRoute.Home.route,
        modifier = modifier,
        enterTransition = { tiduanReturnPageNavEnterTransition() },
        exitTransition = { tiduanReturnPageNavExitTransition() },
        popEnterTransition = { tiduanReturnPageNavPopEnterTransition() },
        popExitTransition = { tiduanReturnPageNavPopExitTransition() },
    ) {
        // Home passes only the project id to the recording route, which looks the project up again
        // from state.
        composable(HomeRoute.Home.route) {
            TiduanHomePage(
                uiState = uiState,
                bottomContentPadding = bottomContentPadding,
                onRefresh = viewModel::refreshHome,
                onOpenProject = { project ->
                    navigationController.navigate(HomeRoute.Recording.route(project.id))
                },
                onOpenProjectManagement = {
                    navigationController.navigate(HomeRoute.ProjectManagement.route)
                },
                onSelectActivityDate = viewModel::selectActivityDate,
                onOpenRecord = { recordId ->
                    navigationController.navigate(HomeRoute.RecordDetail.route(recordId))
                },
            )
        }
        composable(HomeRoute.ProjectManagement.route) {
            // Mutations go straight to the view model; the page adds only the delete confirmation
            // and its own text fields.
            TiduanProjectManagementPage(
                uiState = uiState,
                onBack = { navigationController.popBackStack() },
                onRefresh = viewModel::refreshHome,
                onShowProject = viewModel::showProject,
                onHideProject = viewModel::hideProject,
                onMoveProject = viewModel::moveVisibleProject,
                onDeleteProject = viewModel::deleteProject,
                onCreateDailyRecordProject = viewModel::createDailyRecordProject,
                onClearError = viewModel::clearProjectListError,
                onOpenEditor = { projectId ->
                    navigationController.navigate(HomeRoute.ProjectEditor.route(projectId))
                },
            )
        }
        // The id argument is optional: null opens the editor for a new project, and an id edits
        // that project.
        composable(
            HomeRoute.ProjectEditor.pattern,
            arguments = listOf(
                navArgument(HomeRoute.ProjectEditor.ProjectIdArgument) {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
            ),
        ) { entry ->
            val projectId = entry.arguments?.getString(HomeRoute.ProjectEditor.ProjectIdArgument)
            // Runs when the entry first composes and again only if the id changes, not on each
            // recomposition.
            LaunchedEffect(projectId) { viewModel.openProjectEditor(projectId) }
            // Added variants carry only a name, with no unit or value, and null as the second
            // argument. Popping back after a save is a callback given to saveProjectEditor, so it
            // happens only when the view model invokes it.
            TiduanProjectEditorPage(
                editor = uiState.projectEditor,
                onBack = { navigationController.popBackStack() },
                onNameChange = { name -> viewModel.updateProjectEditorDraft { it.copy(name = name) } },
                onIconPresetChange = { id -> viewModel.updateProjectEditorDraft { it.copy(iconPresetId = id) } },
                onAddVariant = { name -> viewModel.saveProjectEditorVariant(TiduanProjectVariantDraft(name = name, unitCode = null, value = null), null) },
                onClearError = viewModel::clearProjectEditorError,
                onSave = { viewModel.saveProjectEditor { navigationController.popBackStack() } },
            )
        }
        // A missing argument becomes an empty string rather than null.
        composable(HomeRoute.Recording.pattern) { entry ->
            val projectId = entry.arguments?.getString(HomeRoute.Recording.ProjectIdArgument).orEmpty()
            val project = uiState.projectByIdForEditor(projectId)
            // The loading card stays until projectByIdForEditor returns the project; the route
            // recomposes whenever uiState changes.
            if (project == null) {
                TiduanHomeLoadingCard()
            } else {
                // onSubmit forwards every field unchanged along with the project; the success
                // callback receives the saved record.
                TiduanPersonalExerciseRecordingScreen(
                    project = project,
                    pendingVariantIds = uiState.pendingCheckInCounts.pendingVariantIds(project.id),
                    uiState = uiState,
                    onBack = { navigationController.popBackStack() },
                    onDismissError = viewModel::clearRecordingError,
                    onJumpRopeSensitivityChange = viewModel::updateJumpRopeRecognitionSensitivity,
                    onSubmit = { variantId, resultText, note, matchScoreInput, photoUploads, videoUpload, targets ->
                        viewModel.submitPersonalManualRecord(
                            project,
                            variantId,
                            resultText,
                            note,
                            matchScoreInput,
                            photoUploads,
                            videoUpload,
                            targets,
                        ) { record ->
                            navigationController.navigate(HomeRoute.RecordDetail.route(record.id)) {
                                /**
                                 * popUpTo home, which is not inclusive, removes the recording
                                 * page, so back from the new record's detail returns to home, not
                                 * to the recorder.
                                 */
                                popUpTo(HomeRoute.Home.route)
                            }
                        }
                    },
                )
            }
        }
        composable(HomeRoute.RecordDetail.pattern) { entry ->
            val recordId = entry.arguments?.getString(HomeRoute.RecordDetail.RecordIdArgument).orEmpty()
            // Keyed on recordId: opening another record reruns the selection, and recomposing the
            // same record does not.
            LaunchedEffect(recordId, block = SelectRecordAction(recordId, profileViewModel, viewModel, uiStateHolder))
            // The record the home view model loads is handed to the profile record screens.
            LaunchedEffect(recordId, uiState.personalRecords.selectedRecord) { syncSelectedRecordStats(recordId, profileViewModel, uiStateHolder) }
            // The screen reads profileUiState, but its callbacks mix both view models. Deleting
            // goes through the home view model, while loading files, the best record and target
            // teams goes through the profile one.
            ProfileRecordDetailScreen(
                uiState = profileUiState,
                onBack = RecordingDetailPopBackStackFunction(navigationController),
                onEdit = { navigationController.navigate(HomeRoute.RecordEdit.route) },
                onDelete = { viewModel.deleteSelectedPersonalRecord(PopBackStackAction(navigationController)) },
                onResolveFiles = ResolveSelectedRecordFilesAction(profileViewModel),
                onLoadBestRecord = LoadSelectedRecordBestRecordAction(profileViewModel),
                onLoadTargetTeams = LoadSelectedRecordTargetTeamsAction(profileViewModel),
            )
            // Personal record mutation errors from the home state are drawn as a dialog over the
            // profile screen.
            TiduanHomeRecordErrorDialog(uiState.personalRecords.mutationErrorMessage, viewModel::clearPersonalRecordMutationError)
        }
        // This route takes no argument; it edits the record the profile view model has selected,
        // and the only navigate to it here comes from the detail page.
        composable(HomeRoute.RecordEdit.route) {
            // Deleting from the edit page pops back through the detail pattern inclusively, so
            // both edit and detail leave the stack.
            ProfileRecordEditScreen(
                uiState = profileUiState,
                onBack = PopBackStackAction(navigationController),
                onLoadCheckinCandidates = LoadSelectedRecordEditCheckinCandidatesAction(profileViewModel),
                onSave = { noteText, scoreText, selectedTargetIds, matchScoreInput, videoInput ->
                    profileViewModel.updateSelectedStatsRecord(scoreText, noteText, selectedTargetIds, matchScoreInput, videoInput) {
                        // The detail hands the home's copy of the record over again: reload it.
                        viewModel.loadPersonalRecords(true)
                        viewModel.refreshHome()
                        // Pops only the edit page and returns to the detail of the same record.
                        navigationController.popBackStack()
                    }
                },
                onDeleteRecord = {
                    viewModel.deleteSelectedPersonalRecord { navigationController.popBackStack(HomeRoute.RecordDetail.pattern, inclusive = true) }
                },
            )
            // Each record route draws its own copy of the error dialog, since only one route is
            // shown at a time.
            TiduanHomeRecordErrorDialog(uiState.personalRecords.mutationErrorMessage, viewModel::clearPersonalRecordMutationError)
        }
    }
}

/**
 * Builds the home tab as one lazy column: an optional error card, a first-load spinner, the
 * project grid in rows of three, then the activity calendar card.
 */
@Composable
private fun TiduanHomePage(
    uiState: TiduanHomeUiState,
    bottomContentPadding: Dp,
    onRefresh: () -> Unit,
    onOpenProject: (TiduanExerciseProjectView) -> Unit,
    onOpenProjectManagement: () -> Unit,
    onSelectActivityDate: (String?) -> Unit,
    onOpenRecord: (String) -> Unit,
) {
    // The bottom padding is the base 16 dp plus bottomContentPadding, e.g. 16 + 56 = 72 dp, so the
    // last item can scroll clear of space the caller reserves.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(TiduanSemanticColor.surfaceLight),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 16.dp + bottomContentPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The error card appears above any projects already loaded, so earlier data stays visible
        // alongside Retry.
        uiState.homeErrorMessage?.let { message ->
            item { TiduanErrorCard(message = message, actionText = "重试", onAction = onRefresh) }
        }
        // The spinner is shown only while loading with no projects yet; a refresh with projects
        // present keeps the grid instead.
        if (uiState.isLoadingHome && uiState.projects.isEmpty()) {
            item(content = ComposableSingletonsTiduanHomeScreenKt.loadingCardItem)
        }
        // The management tile is always appended last, so the grid has at least one tile even with
        // no projects.
        val tiles = uiState.projects.map { ProjectGridTile.Project(it) } + ProjectGridTile.Management
        // With 4 projects there are 5 tiles, which chunked(3) splits into rows of 3 and 2.
        items(tiles.chunked(3)) { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { tile ->
                    Box(modifier = Modifier.weight(1f)) {
                        when (tile) {
                            is ProjectGridTile.Project -> TiduanHomeProjectTile(
                                name = tile.project.name,
                                iconAsset = tile.project.iconPreset.iconAsset,
                                pendingCount = uiState.pendingCheckInCounts.count(tile.project.id),
                                onClick = { onOpenProject(tile.project) },
                            )
                            // The management tile uses the "setting" icon key and never shows a
                            // pending count.
                            ProjectGridTile.Management -> TiduanHomeProjectTile(
                                name = "项目管理",
                                iconAsset = "setting",
                                pendingCount = 0,
                                onClick = onOpenProjectManagement,
                            )
                        }
                    }
                }
                // A short row is padded with weighted spacers so its tiles match the width of full
                // rows; the 2-tile row above gets one spacer.
                repeat(3 - row.size) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }
        item { TiduanHomeActivityCard(uiState, onSelectActivityDate, onOpenRecord) }
    }
}

@Composable
private fun TiduanHomeProjectTile(
    name: String,
    iconAsset: String?,
    pendingCount: Int,
    onClick: () -> Unit,
) {
    TiduanCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick), contentPadding = PaddingValues(12.dp)) {
        TiduanProjectIcon(iconAsset, Icons.Outlined.FitnessCenter)
        Text(name, color = TiduanSemanticColor.textPrimary, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
        // A zero count adds no line, so the tiles of projects without pending check-ins stay
        // shorter.
        if (pendingCount > 0) {
            Text("待打卡 $pendingCount", color = TiduanSemanticColor.warning, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Draws the summary counts, an inline error, the week-by-day grid, and a link to the selected
 * day's record.
 */
@Composable
private fun TiduanHomeActivityCard(
    uiState: TiduanHomeUiState,
    onSelectActivityDate: (String?) -> Unit,
    onOpenRecord: (String) -> Unit,
) {
    val summary = uiState.activitySummary
    TiduanCard(modifier = Modifier.fillMaxWidth()) {
        Text("活动日历", color = TiduanSemanticColor.textPrimary, style = MaterialTheme.typography.titleMedium)
        Text(
            "活跃 ${summary.activeDayCount} 天 · 连续 ${summary.recentStreakDayCount} 天 · 共 ${summary.totalRecordCount} 条",
            color = TiduanSemanticColor.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        // A calendar error is shown inline and leaves the summary counts and grid in place.
        uiState.activityErrorMessage?.let { Text(it, color = TiduanSemanticColor.error) }
        // Weeks run horizontally and each week's days stack vertically as 14 dp squares 3 dp
        // apart.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            items(summary.weeks) { week ->
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    week.days.forEach { day ->
                        val selected = day.localDateString == uiState.selectedActivityDateString
                        // Days that are not selectable are still drawn but ignore taps.
                        Box(
                            modifier = Modifier
                                .size(14.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(
                                    when {
                                        // Selection is checked first, so a selected day with
                                        // records shows the tint color, not success.
                                        selected -> TiduanSemanticColor.tint
                                        day.recordCount > 0 -> TiduanSemanticColor.success
                                        else -> TiduanSemanticColor.surfaceMuted
                                    },
                                )
                                .clickable(enabled = day.isSelectable) { onSelectActivityDate(day.localDateString) },
                        )
                    }
                }
            }
        }
        // The selected record opens its detail when tapped; a null resultValueDisplay leaves
        // nothing after the dot.
        uiState.selectedActivityRecord?.let { record ->
            Text(
                "${record.project.name} · ${record.resultValueDisplay.orEmpty()}",
                color = TiduanSemanticColor.link,
                modifier = Modifier.clickable { onOpenRecord(record.id) },
            )
        }
    }
}

/**
 * Lists the projects shown on home with reorder, hide, edit and delete, then the available
 * projects by section with show, then a form that creates a quick daily-record project.
 */
@Composable
private fun TiduanProjectManagementPage(
    uiState: TiduanHomeUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onShowProject: (String) -> Unit,
    onHideProject: (String) -> Unit,
    onMoveProject: (Int, Int) -> Unit,
    onDeleteProject: (String) -> Unit,
    onCreateDailyRecordProject: (String) -> Unit,
    onClearError: () -> Unit,
    onOpenEditor: (String?) -> Unit,
) {
    // Saveable, so the pending delete id and the typed name survive configuration changes.
    val pendingDeleteId = androidx.compose.runtime.saveable.rememberSaveable { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val dailyRecordName = androidx.compose.runtime.saveable.rememberSaveable { androidx.compose.runtime.mutableStateOf("") }
    val visibleProjects = uiState.projectList.visibleProjects
    // Any mutation in flight disables every row action and the create button, so this page starts
    // one change at a time.
    val busy = uiState.projectMutationProjectId != null
    Column(modifier = Modifier.fillMaxSize().background(TiduanSemanticColor.surfaceLight)) {
        TiduanTopNavigationBar(
            title = "项目管理",
            navigationIcon = { TiduanNavigationBackButton(onClick = onBack) },
            actions = {
                IconButton(onClick = { onOpenEditor(null) }, content = ComposableSingletonsTiduanHomeScreenKt.addProjectIcon)
            },
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The spinner is shown only while loading with no shown projects yet.
            if (uiState.isLoadingHome && visibleProjects.isEmpty()) {
                item(content = ComposableSingletonsTiduanHomeScreenKt.projectManagementLoadingItem)
            }
            item(content = ComposableSingletonsTiduanHomeScreenKt.shownOnHomeHeading)
            // The empty state is held back during loading, so a first load shows the spinner
            // rather than a premature "nothing shown".
            if (visibleProjects.isEmpty() && !uiState.isLoadingHome) {
                item(content = ComposableSingletonsTiduanHomeScreenKt.noShownProjectsEmptyState)
            }
            // The index gives each move button its neighbour: up sends (i, i-1) and down sends (i,
            // i+1). The first row's up and the last row's down are disabled.
            items(visibleProjects.size) { index ->
                val project = visibleProjects[index].project
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(project.name, modifier = Modifier.weight(1f), color = TiduanSemanticColor.textPrimary)
                    IconButton(onClick = { onMoveProject(index, index - 1) }, enabled = !busy && index > 0, content = ComposableSingletonsTiduanHomeScreenKt.moveUpIcon)
                    IconButton(onClick = { onMoveProject(index, index + 1) }, enabled = !busy && index < visibleProjects.lastIndex, content = ComposableSingletonsTiduanHomeScreenKt.moveDownIcon)
                    // Edit and delete appear only when creatorType is "user"; other projects can
                    // only be hidden or shown.
                    if (project.creatorType == "user") {
                        IconButton(onClick = { onOpenEditor(project.id) }, enabled = !busy, content = ComposableSingletonsTiduanHomeScreenKt.editVisibleProjectIcon)
                        // Tapping delete only stores the id; the confirmation dialog below
                        // performs the deletion.
                        IconButton(onClick = { pendingDeleteId.value = project.id }, enabled = !busy, content = ComposableSingletonsTiduanHomeScreenKt.deleteVisibleProjectIcon)
                    }
                    IconButton(onClick = { onHideProject(project.id) }, enabled = !busy, content = ComposableSingletonsTiduanHomeScreenKt.hideProjectIcon)
                }
            }
            // Each section gets a heading, and any section name other than the two known ones is
            // titled "其他项目".
            uiState.projectList.availableSections.forEach { section ->
                item {
                    Text(when (section.section) { "user_created" -> "我创建的项目"; "team_associated" -> "小队项目"; else -> "其他项目" }, color = TiduanSemanticColor.textPrimary, style = MaterialTheme.typography.titleMedium)
                }
                // The section name is part of the key, so the same project listed in two sections
                // gets distinct keys.
                items(section.projects, key = { "${section.section}-${it.project.id}" }) { item ->
                    val project = item.project
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(project.name, modifier = Modifier.weight(1f), color = TiduanSemanticColor.textSecondary)
                        if (project.creatorType == "user") {
                            IconButton(onClick = { onOpenEditor(project.id) }, enabled = !busy, content = ComposableSingletonsTiduanHomeScreenKt.editAvailableProjectIcon)
                            IconButton(onClick = { pendingDeleteId.value = project.id }, enabled = !busy, content = ComposableSingletonsTiduanHomeScreenKt.deleteAvailableProjectIcon)
                        }
                        IconButton(onClick = { onShowProject(project.id) }, enabled = !busy, content = ComposableSingletonsTiduanHomeScreenKt.showProjectIcon)
                    }
                }
            }
            item {
                TiduanCard(modifier = Modifier.fillMaxWidth()) {
                    Text("快速日常记录项目", color = TiduanSemanticColor.textPrimary, style = MaterialTheme.typography.titleMedium)
                    OutlinedTextField(
                        value = dailyRecordName.value,
                        onValueChange = { dailyRecordName.value = it },
                        label = { Text("项目名称") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The typed name is sent as is, and the field keeps it afterwards. The spinner
                    // shows only while projectMutationProjectId equals the "__create__" marker;
                    // other mutations just disable the button.
                    TiduanPrimaryButton(
                        text = "创建",
                        onClick = { onCreateDailyRecordProject(dailyRecordName.value) },
                        enabled = !busy,
                        loading = uiState.projectMutationProjectId == "__create__",
                    )
                }
            }
        }
    }
    // The pending id is cleared before deleting, so the dialog closes at once whatever the
    // outcome.
    pendingDeleteId.value?.let { projectId ->
        TiduanConfirmationDialog(
            title = "删除项目",
            message = "删除后不可恢复。",
            confirmText = "删除",
            onConfirm = {
                pendingDeleteId.value = null
                onDeleteProject(projectId)
            },
            onDismiss = { pendingDeleteId.value = null },
        )
    }
    // Both dismissing and Close clear the error in the view model.
    uiState.projectListErrorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = onClearError,
            confirmButton = { TextButton(onClick = onClearError, content = ComposableSingletonsTiduanHomeScreenKt.closeButtonText) },
            title = ComposableSingletonsTiduanHomeScreenKt.operationFailedTitle,
            text = { Text(message) },
        )
    }
}

/**
 * Edits the draft's name, icon preset and variants, and saves when the editor state allows it.
 * Errors are shown in a dialog that clears them in the view model.
 */
@Composable
private fun TiduanProjectEditorPage(
    editor: TiduanUserProjectEditorState,
    onBack: () -> Unit,
    onNameChange: (String) -> Unit,
    onIconPresetChange: (String) -> Unit,
    onAddVariant: (String) -> Unit,
    onClearError: () -> Unit,
    onSave: () -> Unit,
) {
    // The new variant name lives only on this page and is cleared after each add.
    val variantName = androidx.compose.runtime.saveable.rememberSaveable { androidx.compose.runtime.mutableStateOf("") }
    Column(modifier = Modifier.fillMaxSize().background(TiduanSemanticColor.surfaceLight)) {
        // A null editingProjectId means a new project.
        TiduanTopNavigationBar(
            title = if (editor.editingProjectId == null) "新建项目" else "编辑项目",
            navigationIcon = { TiduanNavigationBackButton(onClick = onBack) },
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The loading card appears above the form, which stays editable while units or presets
            // load.
            if (editor.isLoadingUnits || editor.isLoadingIconPresets) {
                item(content = ComposableSingletonsTiduanHomeScreenKt.loadingCardItem)
            }
            item {
                OutlinedTextField(
                    value = editor.draft.name,
                    onValueChange = onNameChange,
                    label = { Text("项目名称") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The warning compares a weighted length, not the character count, with the rule's
                // maximum. The field still accepts the longer text.
                if (editor.draft.nameWeightedLength > TiduanProjectRules.MaxNameWeightedLength) {
                    Text(editor.nameLengthWarningText, color = TiduanSemanticColor.error, style = MaterialTheme.typography.bodySmall)
                }
            }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keyed by preset id; the pill whose id matches the draft is drawn as
                    // selected.
                    items(editor.iconPresets, key = { it.id }) { preset ->
                        TiduanSelectablePill(
                            text = preset.name,
                            selected = preset.id == editor.draft.iconPresetId,
                            onClick = { onIconPresetChange(preset.id) },
                        )
                    }
                }
            }
            // Only active variants are listed; inactive ones stay in the draft without being
            // shown.
            items(editor.draft.variants.filter { it.isActive }, key = { it.id }) { variant ->
                Text(variant.name, color = TiduanSemanticColor.textPrimary)
            }
            item {
                OutlinedTextField(
                    value = variantName.value,
                    onValueChange = { variantName.value = it },
                    label = { Text("子项名称") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Whatever is typed is sent with no check here, empty text included, and the field
                // is then cleared.
                TiduanSecondaryButton(
                    text = "添加子项",
                    onClick = { onAddVariant(variantName.value); variantName.value = "" },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                // The button is enabled by canSave, and the spinner follows isSaving.
                TiduanPrimaryButton(
                    text = "保存",
                    onClick = onSave,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = editor.canSave,
                    loading = editor.isSaving,
                )
            }
        }
    }
    // Dismissing the dialog and Close both clear the editor error.
    editor.errorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = onClearError,
            confirmButton = { TextButton(onClick = onClearError, content = ComposableSingletonsTiduanHomeScreenKt.editorErrorCloseButtonText) },
            title = ComposableSingletonsTiduanHomeScreenKt.submitFailedTitle,
            text = { Text(message) },
        )
    }
}

/**
 * Shared by the record detail and edit routes; nothing is drawn while the message is null.
 */
@Composable
private fun TiduanHomeRecordErrorDialog(message: String?, onClearError: () -> Unit) {
    message?.let {
        AlertDialog(
            onDismissRequest = onClearError,
            confirmButton = { TextButton(onClick = onClearError, content = ComposableSingletonsTiduanHomeScreenKt.closeButtonText) },
            title = ComposableSingletonsTiduanHomeScreenKt.operationFailedTitle,
            text = { Text(it) },
        )
    }
}
