package com.elberia.tiduan.feature.profile

import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.elberia.tiduan.core.design.tiduanReturnPageNavEnterTransition
import com.elberia.tiduan.core.design.tiduanReturnPageNavExitTransition
import com.elberia.tiduan.core.design.tiduanReturnPageNavPopEnterTransition
import com.elberia.tiduan.core.design.tiduanReturnPageNavPopExitTransition

@Composable
fun ProfileScreen(
    currentUserId: String,
    modifier: Modifier = Modifier,
    bottomContentPadding: Dp = 0.dp,
    viewModel: ProfileViewModel = hiltViewModel(),
    onGlobalNavigationVisibilityChange: (Boolean) -> Unit = {},
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val navigationController = rememberNavController()
    val navigationEntry by navigationController.currentBackStackEntryAsState()
    val currentRoute = navigationEntry?.destination?.route
    // These values are saveable, so they survive configuration changes and process recreation
    // along with the back stack.
    var operationErrorDismissed by rememberSaveable { mutableStateOf(false) }
    var lastOperationError by rememberSaveable { mutableStateOf<String?>(null) }
    var deletionConfirmed by rememberSaveable { mutableStateOf(false) }
    // This is true on routes where profileRouteShowsGlobalNavigation returns false, and it enables
    // the back handler below. The null route from before the graph is attached goes through the
    // same check.
    val showsGlobalNavigation = !profileRouteShowsGlobalNavigation(currentRoute)

    // Back is intercepted only while that flag holds. On other routes the system back behaves as
    // usual.
    BackHandler(enabled = showsGlobalNavigation) {
        // The ViewModel's stats selection is cleared before popping. This keeps uiState in step
        // with the route when back leaves the stats or record detail.
        when (currentRoute) {
            ProfileRoute.StatsDetail.route -> viewModel.closeStatsProject()
            ProfileRoute.RecordDetail.route -> viewModel.closeStatsRecord()
        }
        navigationController.popBackStack()
    }

    if (deletionConfirmed) {
        // usePlatformDefaultWidth = false lets the form choose its own width.
        // decorFitsSystemWindows = false lets it draw behind the system bars.
        Dialog(
            onDismissRequest = {
                deletionConfirmed = false
                lastOperationError = null
            },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            // The deletion state is read inside the dialog content, so the form recomposes with
            // each uiState update while open.
            val deletionState = uiState.deletion
            // Hiding the error closes the whole dialog and also clears the ViewModel error. A
            // later error therefore does not reopen an old one.
            AccountDeletionForm(
                state = deletionState,
                onPasswordChanged = viewModel::updateDeletePassword,
                onVerificationCodeChanged = viewModel::updateDeleteVerificationCode,
                onStartEmailChallenge = viewModel::startEmailDeletionChallenge,
                onRefreshPhoneChallenge = viewModel::refreshPhoneDeletionChallenge,
                onAdvanceLocalHold = viewModel::advanceLocalDeletionHold,
                onConfirm = viewModel::confirmAccountDeletion,
                onHideError = {
                    deletionConfirmed = false
                    lastOperationError = null
                    viewModel.clearError()
                },
            )
        }
    }

    // Keying on the callback as well as the route means a new lambda from the caller gets the
    // current visibility immediately. Otherwise it would wait for the next route change.
    LaunchedEffect(currentRoute, onGlobalNavigationVisibilityChange) {
        onGlobalNavigationVisibilityChange(profileRouteShowsGlobalNavigation(currentRoute))
    }

    val rawProviderError = uiState.operations.errorMessage
    val operationError = rawProviderError
        .takeUnless { operationErrorDismissed }

    if (operationError != null) {
        // The dialog's title and button text depend on the route showing behind it, so the same
        // message can be presented differently per screen.
        val operationErrorPresentation = profileOperationErrorDialogPresentation(
            route = navigationEntry?.destination?.route,
            errorMessage = operationError,
        )
        // Both dismiss and confirm only call clearError. The dialog closes once
        // uiState.operations.errorMessage becomes null, because operationError is derived from it.
        AlertDialog(
            onDismissRequest = viewModel::clearError,
            confirmButton = {
                TextButton(onClick = viewModel::clearError) {
                    Text(operationErrorPresentation.confirmTitle)
                }
            },
            title = {
                Text(operationErrorPresentation.title)
            },
            text = {
                Text(operationErrorPresentation.message)
            },
        )
    }

    // Keyed on the user so the host's content is not carried over between accounts.
    key(currentUserId) {
        // navigationController is remembered outside this key, so the same controller is reused
        // across accounts.
        NavHost(
            navController = navigationController,
            startDestination = ProfileRoute.ProfileHome.route,
            modifier = modifier,
            enterTransition = { tiduanReturnPageNavEnterTransition() },
            exitTransition = { tiduanReturnPageNavExitTransition() },
            popEnterTransition = { tiduanReturnPageNavPopEnterTransition() },
            popExitTransition = { tiduanReturnPageNavPopExitTransition() },
        ) {
            composable(ProfileRoute.ProfileHome.route) {
                // Edit and avatar both open ProfileSettings. onOpenStats only selects a project
                // without navigating, unlike onOpenProjectStats.
                ProfileHomeScreen(
                    state = uiState,
                    bottomContentPadding = bottomContentPadding,
                    onRetry = viewModel::retry,
                    onOpenAccountSecurity = viewModel::openAccountSecurity,
                    onCloseAccountSecurity = viewModel::closeAccountSecurity,
                    onSignOut = viewModel::signOut,
                    onStartDeleteChallenge = viewModel::startAccountDeletion,
                    onUpdateDeletePassword = viewModel::updateDeletePassword,
                    onUpdateDeleteCode = viewModel::updateDeleteVerificationCode,
                    onStartEmailChallenge = { viewModel.startEmailDeletionChallenge() },
                    onRefreshPhoneChallenge = { viewModel.refreshPhoneDeletionChallenge() },
                    onAdvanceLocalHold = viewModel::advanceLocalDeletionHold,
                    onConfirmDeletion = viewModel::confirmAccountDeletion,
                    onCloseProfileStateMessage = viewModel::cancelAccountDeletion,
                    onClearError = viewModel::clearError,
                    onOpenEdit = { navigationController.navigate(ProfileRoute.ProfileSettings.route) },
                    onOpenAvatar = { navigationController.navigate(ProfileRoute.ProfileSettings.route) },
                    onOpenSettings = { navigationController.navigate(ProfileRoute.Settings.route) },
                    onOpenCache = { navigationController.navigate(ProfileRoute.Cache.route) },
                    onOpenPersonalGoal = {
                        navigationController.navigate(ProfileRoute.PersonalMembership.route)
                    },
                    onOpenStats = viewModel::openStatsProject,
                    onOpenProjectStats = { project ->
                        viewModel.openStatsProject(project)
                        navigationController.navigate(ProfileRoute.StatsDetail.route)
                    },
                )
            }

            // Opening a trend point or flow record sets the record in the ViewModel before
            // RecordDetail is pushed, for the same reason.
            composable(ProfileRoute.StatsDetail.route) {
                ProfileStatsDetailScreen(
                    state = uiState,
                    onModeSelected = viewModel::selectProjectStatsMode,
                    onOpenRecords = viewModel::openAllRecords,
                    onOpenTrendPoint = { projectId, recordId ->
                        viewModel.openProjectTrendPoint(projectId, recordId)
                        navigationController.navigate(ProfileRoute.RecordDetail.route)
                    },
                    onOpenFlowRecord = { recordId ->
                        viewModel.openFlowRecord(recordId)
                        navigationController.navigate(ProfileRoute.RecordDetail.route)
                    },
                    onCloseRecordDetail = {
                        navigationController.popBackStack(
                            ProfileRoute.StatsDetail.route,
                            inclusive = false,
                        )
                    },
                    onRetry = viewModel::retry,
                    onClearStatsError = viewModel::clearError,
                    onBack = {
                        viewModel.closeStatsProject()
                        navigationController.popBackStack()
                    },
                )
            }

            composable(ProfileRoute.RecordDetail.route) {
                ProfileStatsRecordDetailScreen(
                    state = uiState,
                    onBack = {
                        viewModel.closeStatsRecord()
                        navigationController.popBackStack()
                    },
                    onEdit = viewModel::openCurrentProjectStatsRecordEdit,
                    onDelete = viewModel::deleteCurrentProjectStatsRecord,
                    onClearError = viewModel::clearError,
                )
            }

            composable(ProfileRoute.RecordEdit.route) {
                // While recordEdit is null, this destination renders empty content rather than a
                // form without state.
                uiState.recordEdit?.let { editState ->
                    ProjectStatsRecordEditScreen(
                        state = editState,
                        onStemChanged = viewModel::updateCurrentProjectStatsEditStem,
                        onOptionChanged = viewModel::updateCurrentProjectStatsEditOption,
                        onAnswerChanged = viewModel::updateCurrentProjectStatsEditAnswer,
                        onMetadataAdd = viewModel::addCurrentProjectStatsEditAttachment,
                        onMetadataDelete = viewModel::deleteCurrentProjectStatsEditAttachment,
                        onTagSelected = viewModel::selectCurrentProjectStatsEditTag,
                        onTagCleared = viewModel::clearCurrentProjectStatsEditTag,
                        onCancel = {
                            viewModel.cancelCurrentProjectStatsRecordEdit()
                            navigationController.popBackStack()
                        },
                        onConfirm = viewModel::confirmCurrentProjectStatsRecordEdit,
                        onClearError = viewModel::clearError,
                    )
                }
            }

            // Account security is opened and closed through the ViewModel here, while account
            // settings are reached by navigating to their own route.
            composable(ProfileRoute.Settings.route) {
                AccountSettingsScreen(
                    state = uiState,
                    onRetry = viewModel::retry,
                    onBack = { navigationController.popBackStack() },
                    onOpenProfileSettings = {
                        navigationController.navigate(ProfileRoute.ProfileSettings.route)
                    },
                    onOpenAccountSettings = {
                        navigationController.navigate(ProfileRoute.AccountSettings.route)
                    },
                    onOpenCacheSettings = { navigationController.navigate(ProfileRoute.Cache.route) },
                    onOpenPersonalGoal = {
                        navigationController.navigate(ProfileRoute.PersonalMembership.route)
                    },
                    onOpenAbout = { navigationController.navigate(ProfileRoute.About.route) },
                    onOpenAccountSecurity = viewModel::openAccountSecurity,
                    onCloseAccountSecurity = viewModel::closeAccountSecurity,
                    onSignOut = viewModel::signOut,
                    onClearError = viewModel::clearError,
                )
            }

            composable(ProfileRoute.ProfileSettings.route) {
                ProfileSettingsScreen(
                    state = uiState,
                    onUsernameInputChanged = viewModel::updateUsernameInput,
                    onSaveUsernameClicked = viewModel::saveUsername,
                    onAvatarPicked = viewModel::updateAvatar,
                    onClearError = viewModel::clearError,
                    onBack = { navigationController.popBackStack() },
                )
            }

            composable(ProfileRoute.AccountSettings.route) {
                AccountSecuritySettingsScreen(
                    state = uiState,
                    onBack = { navigationController.popBackStack() },
                    onOpenEmailChange = viewModel::updateEmailChange,
                    onSendEmailChange = viewModel::startEmailNewChallenge,
                    onRefreshPhoneCooldown = viewModel::refreshPhoneEmailChangeCooldown,
                    onOpenPasswordChange = viewModel::updatePasswordChange,
                    onPasswordConfirmationChanged = viewModel::updatePasswordConfirmation,
                    onPasswordNewChanged = viewModel::updateNewPassword,
                    onSendPhoneCode = viewModel::startPhoneBindingChallenge,
                    onPhoneChanged = viewModel::updatePhoneBindingPhone,
                    onPhoneCodeChanged = viewModel::updatePhoneBindingCode,
                    onBindPhone = viewModel::confirmPhoneBinding,
                    onAppleBind = viewModel::bindApple,
                    onWechatBind = viewModel::bindWeChat,
                    onToggleTypingAssist = viewModel::setTypingAssist,
                )
            }

            // Only cacheSettings is passed, so this screen recomposes just when that part of
            // uiState changes.
            composable(ProfileRoute.Cache.route) {
                CacheSettingsScreen(
                    cacheSettings = uiState.cacheSettings,
                    onPreloadChanged = viewModel::setCardPreloadEnabled,
                    onCacheSelected = viewModel::selectCardCacheSize,
                    onClearCache = viewModel::clearCardCache,
                    onClearError = viewModel::clearError,
                    onBack = { navigationController.popBackStack() },
                )
            }

            composable(ProfileRoute.About.route) {
                AboutSettingsScreen(onBack = { navigationController.popBackStack() })
            }

            // This route and the dialog above call the same ViewModel deletion handlers, so both
            // read and write one deletion state.
            composable(ProfileRoute.AccountDeletion.route) {
                AccountDeletionSettingsScreen(
                    state = uiState,
                    onBack = { navigationController.popBackStack() },
                    onUpdatePassword = viewModel::updateDeletePassword,
                    onUpdateVerificationCode = viewModel::updateDeleteVerificationCode,
                    onStartEmailChallenge = viewModel::startEmailDeletionChallenge,
                    onRefreshPhoneChallenge = viewModel::refreshPhoneDeletionChallenge,
                    onAdvanceLocalHold = viewModel::advanceLocalDeletionHold,
                    onConfirmDeletion = viewModel::confirmAccountDeletion,
                )
            }

            composable(ProfileRoute.PersonalMembership.route) {
                PersonalMembershipStatusScreen(
                    onBack = { navigationController.popBackStack() },
                )
            }
        }
    }
}
