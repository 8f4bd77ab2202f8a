/*
 * Four composable routes for the profile feature connect screen composables to ProfileViewModel
 * and NavHostController. Each one reads the current ProfileUiState from the shared State and
 * passes it to its screen as a plain value. Forward moves call navigate with a ProfileRoute path,
 * and back moves pop the back stack. Callbacks are wrapped in remember, keyed on the objects they
 * capture, so the screen gets the same lambda on each recomposition until the view model or
 * controller changes.
 */
package com.elberia.tiduan.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Route for a single record's detail view. Its edit action pushes the RecordEdit route on top of
 * it.
 */
@Composable
private fun androidx.compose.animation.AnimatedContentScope.recordDetailRoute(
    viewModel: ProfileViewModel,
    navController: NavHostController,
    profileState: androidx.compose.runtime.State<ProfileUiState>,
    entry: NavBackStackEntry
) {
    // Method references are remembered per viewModel so recomposing this route does not hand the
    // screen new callback instances.
    ProfileRecordDetailScreen(
        state = profileState.value,
        onEditKeypoint = remember(viewModel) { viewModel::toggleEditingRecordKeypoint },
        onQuickEdit = remember(viewModel) { viewModel::toggleQuickEditRecord },
        onEditTag = remember(viewModel) { viewModel::toggleEditingRecordTag },
        onEdit = remember(navController) { { navController.navigate(ProfileRoute.RecordEdit.route) } },
        onBack = remember(viewModel, navController) {
            {
                // Closing the stats record on the view model comes before popping, so leaving this
                // screen also clears that record state, not just the back stack entry.
                viewModel.closeStatsRecord()
                navController.popBackStack()
            }
        }
    )
}

/**
 * Route that reuses the exercise record result screen in its Edit mode for the selected record.
 */
@Composable
private fun androidx.compose.animation.AnimatedContentScope.recordEditRoute(
    viewModel: ProfileViewModel,
    navController: NavHostController,
    profileState: androidx.compose.runtime.State<ProfileUiState>,
    entry: NavBackStackEntry
) {
    TiduanExerciseRecordResultScreen(
        mode = TiduanExerciseRecordResultMode.Edit(
            state = profileState.value,
            onBack = remember(navController) { { navController.popBackStack() } },
            onDelete = remember(viewModel, navController) {
                {
                    // Navigation runs inside the callback given to deleteSelectedStatsRecord, so
                    // the back stack changes only if and when the view model invokes it.
                    viewModel.deleteSelectedStatsRecord {
                        val navigation = profileRecordEditDeletionNavigation()
                        // Pops back to popUpToRoute, also removing that entry when inclusive is
                        // true, and passes saveState false so popped entries' state is not saved.
                        navController.popBackStack(
                            navigation.popUpToRoute,
                            navigation.inclusive,
                            false
                        )
                    }
                }
            },
            onEditTag = remember(viewModel) { viewModel::toggleEditingRecordTag },
            onSave = remember(viewModel, navController) {
                { scoreText, note, selectedTargetIds, matchInput, videoInput ->
                    viewModel.updateSelectedStatsRecord(
                        scoreText,
                        note,
                        selectedTargetIds,
                        matchInput,
                        videoInput
                    ) {
                        // The save callback pops only one entry, returning to whatever screen
                        // opened the editor.
                        navController.popBackStack()
                    }
                }
            }
        )
    )
}

/**
 * Settings hub route: each option pushes its own ProfileRoute, and logout goes straight to
 * signOut.
 */
@Composable
private fun androidx.compose.animation.AnimatedContentScope.settingsRoute(
    viewModel: ProfileViewModel,
    navController: NavHostController,
    profileState: androidx.compose.runtime.State<ProfileUiState>,
    entry: NavBackStackEntry
) {
    SettingsScreen(
        state = profileState.value,
        onBack = remember(navController) { { navController.popBackStack() } },
        onOpenProfileSettings = remember(navController) { { navController.navigate(ProfileRoute.ProfileSettings.route) } },
        onOpenAccountSettings = remember(navController) { { navController.navigate(ProfileRoute.AccountSettings.route) } },
        onOpenCacheSettings = remember(navController) { { navController.navigate(ProfileRoute.Cache.route) } },
        onOpenAbout = remember(navController) { { navController.navigate(ProfileRoute.About.route) } },
        onLogout = remember(viewModel) { viewModel::signOut }
    )
}

/**
 * Setting editTargetGroup writes into a MutableState owned by the caller, so the choice made here
 * is visible outside this route.
 */
@Composable
private fun androidx.compose.animation.AnimatedContentScope.profileSettingsRoute(
    viewModel: ProfileViewModel,
    navController: NavHostController,
    editTargetGroup: MutableState<Boolean>,
    profileState: androidx.compose.runtime.State<ProfileUiState>,
    entry: NavBackStackEntry
) {
    ProfileSettingsScreen(
        state = profileState.value,
        onBack = remember(navController) { { navController.popBackStack() } },
        onLogout = remember(viewModel) { viewModel::signOut },
        onSync = remember(viewModel) { viewModel::syncNow },
        onRefreshLocalData = remember(viewModel) { viewModel::refreshLocalData },
        onRefreshStats = remember(viewModel) { viewModel::refreshStats },
        onEditTargetGroup = remember(editTargetGroup) { { value -> editTargetGroup.value = value } }
    )
}
