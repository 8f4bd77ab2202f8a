/*
 * Builds the composable lambdas that the profile navigation graph and the membership screen
 * render. Each lambda reads the shared ProfileUiState and forwards user actions to
 * ProfileViewModel. Whether the membership screen is shown, and its message, live in two
 * MutableState holders supplied by the caller. The home and stats-detail screens open membership
 * by writing those holders, not by navigating. Detail routes are pushed only after the view model
 * has been told which project or record was picked.
 */
package com.elberia.tiduan.feature.profile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// State readers and writers used by the profile screen, and the composable blocks that wire
// the membership, home and stats screens to their view model and navigation controller.

private fun getProfileFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setProfileFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getMembershipMessage(state: MutableState<String?>): String? = state.value

private fun getShowMembership(state: MutableState<Boolean>): Boolean = state.value

private fun setShowMembership(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Membership screen; dismissing it hides the screen and clears the pending message.
private fun membershipContent(
    model: ProfileViewModel,
    showMembership: MutableState<Boolean>,
    membershipMessage: MutableState<String?>,
    uiState: State<ProfileUiState>,
): @Composable () -> Unit = {
    PersonalMembershipScreen(
        getUiState(uiState),
        {
            // The message holder is set to null when the screen is dismissed, so a later opening
            // does not start with text from this visit.
            setShowMembership(showMembership, false)
            setMembershipMessage(membershipMessage, null)
        },
        model::selectMembershipPlan,
        model::purchaseMembership,
        model::restoreMembership,
        getMembershipMessage(membershipMessage),
    )
}

/**
 * Returns the start destination's content. Project and record taps first update the view model and
 * then push the matching detail route onto the back stack.
 */
private fun profileHomeDestination(
    model: ProfileViewModel,
    controller: NavHostController,
    membershipMessage: MutableState<String?>,
    showMembership: MutableState<Boolean>,
    bottomInset: Dp,
    uiState: State<ProfileUiState>,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ProfileHomeScreen(
        getUiState(uiState),
        model::loadStats,
        model::loadMoreStatsRecords,
        { projectId, projectName ->
            model.openStatsProject(projectId, projectName)
            // The selection is requested before navigating, because the detail screen reads the
            // same uiState rather than a route argument.
            controller.navigate(ProfileRoute.StatsDetail.route)
        },
        { recordId ->
            model.openStatsRecord(recordId)
            controller.navigate(ProfileRoute.RecordDetail.route)
        },
        {
            // The message is cleared before the flag is set to true, so the screen appears without
            // text left from an earlier visit.
            setMembershipMessage(membershipMessage, null)
            setShowMembership(showMembership, true)
        },
        { controller.navigate(ProfileRoute.Settings.route) },
        { controller.navigate(ProfileRoute.ProfileSettings.route) },
        model::selectStatsSegment,
        bottomInset,
    )
}

/**
 * Refresh here calls loadStats(true), while the home screen passes loadStats itself as its
 * callback.
 */
private fun profileStatsDetailDestination(
    model: ProfileViewModel,
    controller: NavHostController,
    membershipMessage: MutableState<String?>,
    showMembership: MutableState<Boolean>,
    uiState: State<ProfileUiState>,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ProfileStatsDetailScreen(
        getUiState(uiState),
        {
            model.closeStatsProject()
            // The project is closed before popping, so the home screen, which shares this view
            // model, is not left with the selection.
            controller.popBackStack()
        },
        {
            setMembershipMessage(membershipMessage, null)
            setShowMembership(showMembership, true)
        },
        model::exportStats,
        { model.loadStats(true) },
        { recordId ->
            model.openStatsRecord(recordId)
            controller.navigate(ProfileRoute.RecordDetail.route)
        },
        model::selectStatsRange,
        model::deleteStatsRecord,
    )
}
