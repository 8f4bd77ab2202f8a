/*
 * Renders a phone-number sign-in form that mirrors a view model's UI state and sends text edits,
 * code requests and sign-in presses back to it. State is read through a lifecycle-aware collector,
 * so every field value, button label and enabled flag is recomputed from that state on each
 * recomposition. A countdown is derived from the state's resend timestamp, and the send button
 * stays disabled until it reaches zero. Focus moves to the phone field on first composition and to
 * the code field once a code has been requested. Tapping the background clears focus.
 */
package com.elberia.tiduan.feature.auth

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.*
import kotlinx.coroutines.delay

@Composable
fun PhoneSignInScreen(
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: PhoneSignInViewModel = hiltViewModel(),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val phoneFocusRequester = remember { FocusRequester() }
    val codeFocusRequester = remember { FocusRequester() }
    // produceState restarts whenever the resend timestamp or hasRequestedCode changes, so a new
    // deadline starts a fresh countdown. Each pass recomputes the value from the wall clock
    // instead of decrementing it, so a late delay cannot make the shown value drift. The loop
    // exits at zero rather than ticking forever.
    val resendCountdownSeconds by produceState(
        initialValue = remainingSecondsUntil(uiState.resendAvailableAtEpochMillis),
        key1 = uiState.resendAvailableAtEpochMillis,
        key2 = uiState.hasRequestedCode,
    ) {
        while (true) {
            value = remainingSecondsUntil(uiState.resendAvailableAtEpochMillis)
            if (value == 0L) {
                break
            }
            delay(1000L)
        }
    }
    // Before any request the button offers to send a code. After a request it shows the remaining
    // seconds while the countdown runs, and switches to the resend text at zero.
    val resendLabel = when {
        !uiState.hasRequestedCode -> stringResource(R.string.phone_sign_in_send_code)
        resendCountdownSeconds > 0L -> stringResource(R.string.phone_sign_in_resend_countdown, resendCountdownSeconds)
        else -> stringResource(R.string.phone_sign_in_resend_code)
    }

    // Keyed on Unit, so the phone field is focused once when the screen enters composition, not
    // again on later state changes.
    LaunchedEffect(Unit) {
        phoneFocusRequester.requestFocus()
    }
    // Re-runs on each change of hasRequestedCode. The code field is only composed while that flag
    // is true, so focus is requested only in that case.
    LaunchedEffect(uiState.hasRequestedCode) {
        if (uiState.hasRequestedCode) {
            codeFocusRequester.requestFocus()
        }
    }

    TiduanEdgeToEdgeScaffold(
        topBar = {
            TiduanTopNavigationBar(
                title = stringResource(R.string.phone_sign_in_title),
                navigationIcon = { TiduanNavigationBackButton(onClick = onBackClick) },
            )
        },
        containerColor = TiduanSemanticColor.surfaceLight,
    ) { paddingValues ->
        TiduanScreenColumn(
            modifier = modifier
                .padding(paddingValues)
                .pointerInput(Unit) {
                    // A tap on the column clears focus and hides the soft keyboard. The keyboard
                    // controller can be null, hence the safe call.
                    detectTapGestures(
                        onTap = {
                            focusManager.clearFocus()
                            keyboardController?.hide()
                        },
                    )
                },
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TiduanCard(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = stringResource(R.string.phone_sign_in_title),
                    style = MaterialTheme.typography.headlineMedium,
                    color = TiduanSemanticColor.textPrimary,
                )
                Text(
                        text = stringResource(R.string.phone_sign_in_body),
                        style = MaterialTheme.typography.bodyLarge,
                        color = TiduanSemanticColor.textSecondary,
                    )
                Spacer(modifier = Modifier.height(4.dp))
                // Phone edits are blocked while a code is being sent or a sign-in is running, so
                // the number cannot change under a request in flight.
                OutlinedTextField(
                    value = uiState.phoneNumber,
                    onValueChange = viewModel::updatePhoneNumber,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(phoneFocusRequester),
                    label = { Text(stringResource(R.string.phone_sign_in_phone_label)) },
                    leadingIcon = { Text(stringResource(R.string.phone_sign_in_phone_placeholder)) },
                    singleLine = true,
                    enabled = !uiState.isSendingCode && !uiState.isSigningIn,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                // While sending, the label stays on the send text instead of the countdown label.
                // The button is enabled only when the view model allows sending and the countdown
                // is at zero.
                TiduanSecondaryButton(
                    text = if (uiState.isSendingCode) {
                        stringResource(R.string.phone_sign_in_send_code)
                    } else {
                        resendLabel
                    },
                    onClick = viewModel::sendCode,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = uiState.canSendCode && resendCountdownSeconds == 0L,
                    loading = uiState.isSendingCode,
                )
                if (uiState.hasRequestedCode) {
                    Text(
                        text = stringResource(
                            R.string.phone_sign_in_code_sent_hint,
                            uiState.phoneNumber,
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = TiduanSemanticColor.textSecondary,
                    )
                    // Composed only after a code has been requested. Unlike the phone field, it
                    // stays editable while a new code is being sent and locks only during sign-in.
                    OutlinedTextField(
                        value = uiState.code,
                        onValueChange = viewModel::updateCode,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(codeFocusRequester),
                        label = { Text(stringResource(R.string.phone_sign_in_code_label)) },
                        singleLine = true,
                        enabled = !uiState.isSigningIn,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                }
                // Whether sign-in is allowed is decided entirely by the view model's canSignIn
                // flag.
                TiduanPrimaryButton(
                    text = stringResource(R.string.phone_sign_in_submit),
                    onClick = viewModel::signIn,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = uiState.canSignIn,
                    loading = uiState.isSigningIn,
                )
            }

            // The error card appears below the form only while the state carries a message.
            uiState.errorMessage?.let { errorMessage ->
                TiduanErrorCard(message = errorMessage)
            }
        }
    }
}

// Rounds any partial second up to a whole second.
private fun remainingSecondsUntil(
    targetEpochMillis: Long,
    nowEpochMillis: Long = System.currentTimeMillis(),
): Long {
    // A deadline that has passed, or is exactly now, yields 0, which is the value that stops the
    // countdown loop.
    if (targetEpochMillis <= nowEpochMillis) {
        return 0L
    }
    // Adding 999 before the integer division rounds up. For example, 1500 ms left gives (1500 +
    // 999) / 1000 = 2, and 1 ms gives 1, so the label never shows 0 while any time remains.
    return ((targetEpochMillis - nowEpochMillis) + 999L) / 1000L
}
