/*
 * Shows the app's root screen, chosen from a single UI state collected from the root view model.
 * The checks run in a fixed order: privacy consent comes first, then a required update, then the
 * auth session. So an update screen never appears before consent is settled, and the login or tab
 * content never appears while a required update is pending. Callbacks only forward to view-model
 * methods or fire view intents, so all state changes return through the collected state. A
 * recommended update is an extra dialog drawn over the auth-driven content.
 */
package com.elberia.tiduan.feature.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanErrorCard
import com.elberia.tiduan.core.design.TiduanPrimaryButton
import com.elberia.tiduan.core.design.TiduanSafeContentColumn
import com.elberia.tiduan.core.design.TiduanSecondaryButton
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.feature.auth.LoginScreen
import com.elberia.tiduan.feature.onboarding.PrivacyConsentScreen
import com.elberia.tiduan.feature.profile.ProfileSetupScreen
import com.elberia.tiduan.feature.update.RequiredUpdateScreen

/**
 * 应用根组件，根据认证状态在登录页（[LoginScreen]）
 * 与已登录内容（[AuthenticatedTabsScreen]）之间切换。
 *
 * @param model 由 Hilt 注入的根模型
 */
@Composable
fun TiduanApp(
    model: TiduanAppViewModel = hiltViewModel(),
) {
    // Lifecycle-aware collection stops reading state while the host is below the started state, so
    // the screen recomposes only while visible.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Both values are read once per recomposition. The required one drives the blocking branch,
    // and the recommended one drives the optional dialog.
    val requiredUpdate = uiState.mobileCompatibility.requiredUpdate
    val recommendedUpdate = uiState.mobileCompatibility.recommendedUpdate

    // Keying on the flag reruns the effect each time it changes. The call is made only on a change
    // to true, so a false value or an unchanged true does not repeat the load.
    LaunchedEffect(uiState.hasAcceptedPrivacy) {
        if (uiState.hasAcceptedPrivacy) {
            model.loadAfterPrivacyConsent()
        }
    }

    // This is placed before the branch, so the handler is composed whichever screen below is
    // shown.
    TiduanDoubleBackToExitHandler()

    // The first matching case wins. A required update is checked only once consent is known and
    // accepted.
    when {
        uiState.privacyConsentStatus == PrivacyConsentStatus.Loading -> AuthCheckingScreen()
        // Declining finishes the host only when the context is an Activity. Otherwise the tap does
        // nothing and the consent screen stays.
        uiState.privacyConsentStatus == PrivacyConsentStatus.NotAccepted ->
            PrivacyConsentScreen(
                onAccept = model::acceptPrivacyConsent,
                onDecline = { (context as? Activity)?.finish() },
                onOpenDocument = { url ->
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                },
            )
        // This blocks all auth content. Open store does nothing when the update has no store URL,
        // and retry asks the model to refresh the config.
        requiredUpdate != null -> RequiredUpdateScreen(
            update = requiredUpdate,
            onOpenStore = {
                requiredUpdate.storeUrl?.let { url ->
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            },
            onRetry = model::refreshMobileConfig,
        )
        else -> {
            // This runs only after consent is accepted and no update is required.
            when (val state = uiState.authState) {
                com.elberia.tiduan.core.auth.AuthSessionState.Checking -> AuthCheckingScreen()
                com.elberia.tiduan.core.auth.AuthSessionState.Unauthenticated -> LoginScreen({})
                is com.elberia.tiduan.core.auth.AuthSessionState.Authenticated -> {
                    // 用户需要完善个人信息时进入个人信息完善页。
                    if (state.session.user.requiresProfileSetup) {
                        // This is checked before the tabs, so a signed-in user flagged for setup
                        // never reaches the tab screen.
                        ProfileSetupScreen()
                    } else {
                        AuthenticatedTabsScreen(view = state.session)
                    }
                }
                is com.elberia.tiduan.core.auth.AuthSessionState.PendingDeletion -> PendingDeletionScreen(
                    errorMessage = uiState.accountDeletionErrorMessage,
                    isRestoring = uiState.isRestoringAccountDeletion,
                    remainingDays = state.session.user.accountDeletion?.remainingDays,
                    onRestore = model::restoreAccountDeletion,
                    onSignOut = model::signOut,
                )
            }

            // This sits inside the auth branch, so it can show over login, profile setup, tabs or
            // the deletion screen. Its dismiss request and dismiss button are empty, so it stays
            // until the state no longer holds a recommended update. The store button is disabled
            // when there is no URL.
            recommendedUpdate?.let { compatibility ->
                AlertDialog(
                    onDismissRequest = {},
                    text = { Text(compatibility.message) },
                    confirmButton = {
                        TiduanPrimaryButton(
                            text = stringResource(R.string.update_open_store),
                            onClick = {
                                compatibility.storeUrl?.let { url ->
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                }
                            },
                            enabled = compatibility.storeUrl != null,
                        )
                    },
                    title = { Text(stringResource(R.string.update_recommended_title)) },
                    dismissButton = {},
                )
            }
        }
    }
}

/**
 * 认证检查加载页，展示应用启动背景图。
 */
@Composable
private fun AuthCheckingScreen() {
    // This is decorative, so it has no content description. Crop fills the whole screen without
    // letterboxing.
    Image(
        painter = painterResource(R.drawable.launch_gradient),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
    )
}

/**
 * Shows an account that is waiting for deletion. The user can either restore it or sign out, and
 * while a restore is running both actions are locked.
 */
@Composable
private fun PendingDeletionScreen(
    errorMessage: String?,
    isRestoring: Boolean,
    remainingDays: Int?,
    onRestore: () -> Unit,
    onSignOut: () -> Unit,
) {
    TiduanSafeContentColumn(
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                stringResource(R.string.pending_deletion_title),
                style = MaterialTheme.typography.headlineMedium,
                color = TiduanSemanticColor.textPrimary,
            )
            // A day count picks the formatted body (for example, 7 gives the text with 7
            // inserted). If the count is null, the generic body is shown.
            Text(
                remainingDays?.let { days ->
                    stringResource(R.string.pending_deletion_body_with_days, days)
                } ?: stringResource(R.string.pending_deletion_body),
                style = MaterialTheme.typography.bodyLarge,
                color = TiduanSemanticColor.textSecondary,
            )
            Spacer(Modifier.height(4.dp))
            // While restoring, the label switches and a spinner shows. Disabling the button stops
            // a second restore request.
            TiduanPrimaryButton(
                text = stringResource(if (isRestoring) R.string.pending_deletion_restoring else R.string.pending_deletion_restore),
                onClick = onRestore,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isRestoring,
                loading = isRestoring,
            )
            // This is also disabled during a restore, so the user cannot sign out partway through
            // it.
            TiduanSecondaryButton(
                text = stringResource(R.string.auth_sign_out),
                onClick = onSignOut,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isRestoring,
            )
        }
        // The error is placed outside the card, so it appears below it and only when a message
        // exists.
        errorMessage?.let { TiduanErrorCard(it) }
    }
}
