/*
 * Hosts the profile section's own navigation graph and wires every page in it to one shared
 * ProfileViewModel. The ViewModel's uiState flows down into each page, and page callbacks flow
 * back up either as ViewModel calls or as pushes and pops on a local nav controller. For stats and
 * records, the ViewModel selects a project or record before its route is pushed, and closes it
 * when the route is left by back. The current route decides whether the app-wide bottom navigation
 * is shown, whether system back is intercepted, and how the operation error dialog is worded.
 */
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

/**
 * The caller is told about bottom navigation only through onGlobalNavigationVisibilityChange, with
 * true on the profile home or a null route and false on any pushed page. bottomContentPadding is
 * handed only to the home page, the one page where that navigation stays visible.
 */
@Composable
fun ProfileScreen(
    currentUserId: String,
    modifier: Modifier = Modifier,
    bottomContentPadding: Dp = 0.dp,
    viewModel: ProfileViewModel = hiltViewModel(),
    onGlobalNavigationVisibilityChange: (Boolean) -> Unit = {},
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // uiState keeps its last value while the screen is in the background.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The BackHandler, the visibility effect and the NavHost all share this one controller, and
    // remember keeps it across recompositions.
    val navigationController = rememberNavController()
    val navigationEntry by navigationController.currentBackStackEntryAsState()
    // The route is null until the NavHost has attached its graph and produced a first back stack
    // entry.
    val currentRoute = navigationEntry?.destination?.route
    var operationErrorDismissed by rememberSaveable { mutableStateOf(false) }
    // For example, on the profile home route profileRouteShowsGlobalNavigation returns true, so
    // this is false and the BackHandler below stays disabled, leaving system back to the outer
    // handler.
    val hidesGlobalNavigation = !profileRouteShowsGlobalNavigation(currentRoute)

    // Runs only on pushed profile pages, so back here pops within the profile graph instead of
    // leaving it.
    BackHandler(enabled = hidesGlobalNavigation) {
        // This mirrors the onBack lambdas of the two detail pages, so system back clears the
        // ViewModel selection just like the on-screen back button. Other routes only pop, and a
        // when used as a statement needs no else.
        when (currentRoute) {
            ProfileRoute.StatsDetail.route -> viewModel.closeStatsProject()
            ProfileRoute.RecordDetail.route -> viewModel.closeStatsRecord()
        }
        // The pop comes after the selection is cleared.
        navigationController.popBackStack()
    }

    // Keyed on the route and the callback, so it fires once for the initial null route (true) and
    // again on every route change or new callback instance.
    LaunchedEffect(currentRoute, onGlobalNavigationVisibilityChange) {
        onGlobalNavigationVisibilityChange(profileRouteShowsGlobalNavigation(currentRoute))
    }

    // The dialog is driven entirely by this value from the ViewModel. While
    // operationErrorDismissed is false, any non-null message shows the dialog.
    val rawProviderError = uiState.operations.errorMessage
    val operationError = rawProviderError
        .takeUnless { operationErrorDismissed }

    if (operationError != null) {
        // The title, message and button text are chosen from the current route together with the
        // raw message.
        val operationErrorPresentation = profileOperationErrorDialogPresentation(
            route = navigationEntry?.destination?.route,
            message = operationError,
        )
        // Tapping outside, pressing back and pressing the confirm button all call clearError, so
        // the dialog stays up until the ViewModel's error message becomes null.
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
        // Every destination uses the same four return-page transitions. ProfileHome is the root,
        // so the first popBackStack on any page returns there.
        NavHost(
            navController = navigationController,
            startDestination = ProfileRoute.ProfileHome.route,
            modifier = modifier,
            enterTransition = { tiduanReturnPageNavEnterTransition() },
            exitTransition = { tiduanReturnPageNavExitTransition() },
            popEnterTransition = { tiduanReturnPageNavPopEnterTransition() },
            popExitTransition = { tiduanReturnPageNavPopExitTransition() },
        ) {
            // The second argument to onOpenStatsProject is ignored, and only the project id
            // reaches the ViewModel.
            composable(ProfileRoute.ProfileHome.route) {
                // A project or record is selected in the ViewModel before its route is pushed, so
                // the next screen reads it from uiState as soon as it composes.
                ProfileHomeScreen(
                    uiState = uiState,
                    onLoadStats = viewModel::loadStats,
                    onLoadMoreStatsRecords = viewModel::loadMoreStatsRecords,
                    onOpenStatsProject = { projectId, _ ->
                        viewModel.openStatsProject(projectId)
                        navigationController.navigate(ProfileRoute.StatsDetail.route)
                    },
                    onOpenStatsRecord = { recordId ->
                        viewModel.openStatsRecord(recordId)
                        navigationController.navigate(ProfileRoute.RecordDetail.route)
                    },
                    onOpenMembership = {
                        navigationController.navigate(ProfileRoute.PersonalMembership.route)
                    },
                    onOpenSettings = { navigationController.navigate(ProfileRoute.Settings.route) },
                    onOpenProfileSettings = {
                        navigationController.navigate(ProfileRoute.ProfileSettings.route)
                    },
                    onSelectStatsSegment = viewModel::selectStatsSegment,
                    bottomContentPadding = bottomContentPadding,
                )
            }

            // Opening a record from here pushes RecordDetail on top of StatsDetail, so backing out
            // of the record returns to this project with its selection still in place.
            composable(ProfileRoute.StatsDetail.route) {
                ProfileStatsDetailScreen(
                    uiState = uiState,
                    onBack = {
                        viewModel.closeStatsProject()
                        navigationController.popBackStack()
                    },
                    onOpenMembership = {
                        navigationController.navigate(ProfileRoute.PersonalMembership.route)
                    },
                    onSelectPeriod = viewModel::selectStatsPeriod,
                    onSelectVariant = viewModel::selectStatsVariant,
                    onOpenRecord = { recordId ->
                        viewModel.openStatsRecord(recordId)
                        navigationController.navigate(ProfileRoute.RecordDetail.route)
                    },
                )
            }

            // The edit page is pushed without a new selection, so it works on the same selected
            // record. After a delete, the pop runs inside the lambda given to
            // deleteSelectedStatsRecord, so it happens only when the ViewModel invokes that
            // lambda.
            composable(ProfileRoute.RecordDetail.route) {
                ProfileRecordDetailScreen(
                    uiState = uiState,
                    onBack = {
                        viewModel.closeStatsRecord()
                        navigationController.popBackStack()
                    },
                    onEdit = { navigationController.navigate(ProfileRoute.RecordEdit.route) },
                    onDelete = {
                        viewModel.deleteSelectedStatsRecord { navigationController.popBackStack() }
                    },
                    onResolveFiles = viewModel::resolveSelectedRecordFiles,
                    onLoadBestRecord = viewModel::loadSelectedRecordBestRecord,
                    onLoadTargetTeams = viewModel::loadSelectedRecordTargetTeams,
                )
            }

            // Back here only pops. Both the back button and the BackHandler leave the record
            // selection untouched, so the detail page below still has its record.
            composable(ProfileRoute.RecordEdit.route) {
                ProfileRecordEditScreen(
                    uiState = uiState,
                    onBack = { navigationController.popBackStack() },
                    onLoadCheckinCandidates = viewModel::loadSelectedRecordEditCheckinCandidates,
                    onSave = { noteText, scoreText, selectedTargetIds, matchScoreInput, videoInput ->
                        // The edit screen closes only once the update has succeeded.
                        viewModel.updateSelectedStatsRecord(
                            scoreText,
                            noteText,
                            selectedTargetIds,
                            matchScoreInput,
                            videoInput,
                        ) { navigationController.popBackStack() }
                    },
                    onDeleteRecord = {
                        viewModel.deleteSelectedStatsRecord {
                            // The deleted record's detail is popped together with the edit screen.
                            val navigation = profileRecordEditDeletionNavigation()
                            // popBackStack(route, inclusive) pops every entry above popUpToRoute,
                            // and also that entry itself when inclusive is true. It returns false
                            // without popping if the route is not on the stack.
                            navigationController.popBackStack(navigation.popUpToRoute, navigation.inclusive)
                        }
                    },
                )
            }

            // signOut is passed straight to the ViewModel, and this page does no navigation of its
            // own on sign-out.
            composable(ProfileRoute.Settings.route) {
                SettingsScreen(
                    uiState = uiState,
                    onBack = { navigationController.popBackStack() },
                    onOpenProfileSettings = {
                        navigationController.navigate(ProfileRoute.ProfileSettings.route)
                    },
                    onOpenAccountSettings = {
                        navigationController.navigate(ProfileRoute.AccountSettings.route)
                    },
                    onOpenCacheSettings = { navigationController.navigate(ProfileRoute.Cache.route) },
                    onOpenAbout = { navigationController.navigate(ProfileRoute.About.route) },
                    onSignOut = viewModel::signOut,
                )
            }

            // This page can be pushed from both the home page and Settings, so its back pop
            // returns to whichever page pushed it.
            composable(ProfileRoute.ProfileSettings.route) {
                ProfileSettingsScreen(
                    uiState = uiState,
                    onBack = { navigationController.popBackStack() },
                    onLoadEducationGrades = viewModel::loadEducationGrades,
                    onSaveProfile = viewModel::saveProfile,
                    onSaveAvatar = viewModel::saveAvatar,
                    onAvatarPreparationError = viewModel::reportAvatarPreparationError,
                )
            }

            // The phone bind, takeover, unbind and social account actions all go to the ViewModel.
            // The only navigation from here is the push to AccountDeletion, which places that page
            // above this one.
            composable(ProfileRoute.AccountSettings.route) {
                AccountSecuritySettingsScreen(
                    uiState = uiState,
                    onBack = { navigationController.popBackStack() },
                    onOpenAccountDeletion = {
                        navigationController.navigate(ProfileRoute.AccountDeletion.route)
                    },
                    onSendPhoneBindCode = viewModel::sendPhoneBindCode,
                    onVerifyPhoneBind = viewModel::verifyPhoneBind,
                    onConfirmPhoneBindTakeover = viewModel::confirmPhoneBindTakeover,
                    onDismissPhoneConflict = viewModel::dismissPhoneConflict,
                    onSendPhoneUnbindCode = viewModel::sendPhoneUnbindCode,
                    onVerifyPhoneUnbind = viewModel::verifyPhoneUnbind,
                    onBindWeChat = viewModel::bindWeChat,
                    onUnlinkSocialAccount = viewModel::unlinkSocialAccount,
                )
            }

            // Only the cache part of uiState is passed, so this screen recomposes just when it
            // changes.
            composable(ProfileRoute.Cache.route) {
                // Retention days, cleaning and deleting raw videos are all ViewModel calls, so the
                // page shows results only through uiState.cache.
                CacheSettingsScreen(
                    cache = uiState.cache,
                    onBack = { navigationController.popBackStack() },
                    onSelectRetentionDays = viewModel::setRawVideoRetentionDays,
                    onCleanExpiredRawVideos = viewModel::cleanExpiredRawVideos,
                    onDeleteAllRawVideos = viewModel::deleteAllRawVideos,
                )
            }

            composable(ProfileRoute.About.route) {
                // About takes no state and no ViewModel calls, only a back pop.
                AboutSettingsScreen(onBack = { navigationController.popBackStack() })
            }

            // Only reachable from AccountSettings in this graph, so back returns there.
            composable(ProfileRoute.AccountDeletion.route) {
                AccountDeletionSettingsScreen(
                    uiState = uiState,
                    onBack = { navigationController.popBackStack() },
                    onRequestAccountDeletion = viewModel::requestAccountDeletion,
                )
            }

            // Pushed from both the home page and StatsDetail. The payment result is cleared
            // through the ViewModel and is not tied to leaving the page.
            composable(ProfileRoute.PersonalMembership.route) {
                PersonalMembershipScreen(
                    uiState = uiState,
                    onBack = { navigationController.popBackStack() },
                    onLoad = viewModel::loadPersonalMembership,
                    onPurchase = viewModel::purchasePersonalMembership,
                    onClearPaymentResult = viewModel::clearPersonalMembershipPaymentResult,
                )
            }
        }
    }
}

/**
 * Only the profile home (and the null route from before the graph is attached) shows the app's
 * bottom navigation; every pushed profile page hides it.
 */
internal fun profileRouteShowsGlobalNavigation(route: String?): Boolean =
    route == null || route == ProfileRoute.ProfileHome.route
