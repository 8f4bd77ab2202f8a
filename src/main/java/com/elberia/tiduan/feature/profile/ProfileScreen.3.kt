/*
 * Registers four composable destinations on the caller's NavGraphBuilder, all sharing one
 * ProfileViewModel and one State<ProfileUiState>. Each destination reads the state through
 * profileUiState, maps back navigation to popBackStack, and passes the screen's other actions
 * straight to view model method references, so the screens only render and forward events.
 */
package com.elberia.tiduan.feature.profile

import androidx.compose.runtime.State
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

// Composable destinations that the navigation host uses for the account settings,
// cache settings, account deletion and personal membership routes.
// Members used here but declared elsewhere:
//   private fun profileUiState(state: State<ProfileUiState>): ProfileUiState
fun NavGraphBuilder.profileNav(
    navController: NavHostController,
    model: ProfileViewModel,
    state: State<ProfileUiState>
) {
    // The only forward navigation in this graph starts here: account deletion is pushed on top, so
    // its back action returns to these settings.
    composable(ProfileRoute.AccountSettings.route) {
        AccountSettingsScreen(
            state = profileUiState(state),
            onBack = navController::popBackStack,
            onOpenAccountDeletion = { navController.navigate(ProfileRoute.AccountDeletion.route) },
            onChangeLanguageChannel = model::changeLanguageChannel,
            onChangeSecondLanguageMode = model::changeSecondLanguageMode,
            onChangePhone = model::changePhone,
            onChangeEmail = model::changeEmail,
            onExportData = model::exportData,
            onImportByeBye = model::importByeBye,
            onShareFeedback = model::shareFeedback,
            onLogout = model::logout
        )
    }

    // Storage usage is refreshed only when the screen calls onRefreshStorageUsage; entering this
    // route triggers nothing.
    composable(ProfileRoute.Cache.route) {
        CacheSettingsScreen(
            state = profileUiState(state),
            onBack = navController::popBackStack,
            onRefreshStorageUsage = model::refreshStorageUsage,
            onClearAiCache = model::clearAiCache,
            onClearImageCache = model::clearImageCache
        )
    }

    composable(ProfileRoute.AccountDeletion.route) {
        AccountDeletionScreen(
            state = profileUiState(state),
            onBack = navController::popBackStack,
            onDeleteAccount = model::deleteAccount
        )
    }

    // Plan selection, order creation and order confirmation are separate view model calls, and the
    // screen decides their order.
    composable(ProfileRoute.PersonalMembership.route) {
        PersonalMembershipScreen(
            state = profileUiState(state),
            onBack = navController::popBackStack,
            onSelectPlan = model::selectPlan,
            onCreateOrder = model::createOrder,
            onConfirmOrder = model::confirmOrder
        )
    }
}
