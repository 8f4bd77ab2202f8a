/*
 * Builds the login screen, which switches between a landing view and a phone sign-in view through
 * one saved screen-mode value that system back also drives. Sign-in state comes down from
 * LoginViewModel.uiState, and provider taps go back up as view-model calls or a mode change. On
 * the landing view, a tap only reaches the provider once the agreement checkbox is ticked;
 * otherwise it triggers haptics, a short vibration and a shake token that animates the checkbox.
 * Agreement links open a full-screen WebView dialog. The file also holds a tappable physics badge,
 * a banner card, a sensor-backed motion input holder and a random range helper.
 */
package com.elberia.tiduan.feature.auth

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.PhoneIphone
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanPalette
import com.elberia.tiduan.core.design.TiduanRadius
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.design.TiduanSkyBackground
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/**
 * Top-level entry for login. It reads the view model's UI state with lifecycle awareness, so
 * collection pauses while the lifecycle is below started. It hands Apple and WeChat taps to the
 * view model and handles Phone taps locally.
 */
@Composable
fun LoginScreen(
    onPhoneLoginClick: () -> Unit,
    modifier: Modifier = Modifier,
    model: LoginViewModel = hiltViewModel(),
) {
    // rememberSaveable keeps the current mode across configuration changes and saved-state
    // restore, so a user on the phone view stays there after rotation.
    val screenMode = rememberSaveable { mutableStateOf(LoginScreenMode.Landing) }
    val uiState by model.uiState.collectAsStateWithLifecycle()

    // Back is intercepted only when loginScreenModeAfterSystemBack gives a target. On Landing it
    // gives null, which disables the handler and leaves back to the system.
    BackHandler(enabled = loginScreenModeAfterSystemBack(screenMode.value) != null) {
        // The mapping is looked up again at dispatch time so the handler uses the mode current
        // then, not the mode captured when it was composed.
        loginScreenModeAfterSystemBack(screenMode.value)?.let { screenMode.value = it }
    }

    when (screenMode.value) {
        LoginScreenMode.Landing -> LoginLandingScreen(
            uiState = uiState,
            onLogin = { provider ->
                when (provider) {
                    LoginProvider.Apple -> model.signInWithApple()
                    LoginProvider.WeChat -> model.signInWithWeChat()
                    // Phone both switches this screen to PhoneSignIn and notifies the caller
                    // through onPhoneLoginClick, so both sides see the same tap.
                    LoginProvider.Phone -> {
                        screenMode.value = LoginScreenMode.PhoneSignIn
                        onPhoneLoginClick()
                    }
                }
            },
            modifier = modifier,
        )

        LoginScreenMode.PhoneSignIn -> PhoneSignInScreen(
            onBackClick = { screenMode.value = LoginScreenMode.Landing },
            modifier = modifier,
        )
    }
}

/**
 * Maps a mode to where system back should go. Null means this screen has nothing to pop. For
 * example, PhoneSignIn goes to Landing, and Landing gives null.
 */
fun loginScreenModeAfterSystemBack(mode: LoginScreenMode): LoginScreenMode? {
    return when (mode) {
        LoginScreenMode.Landing -> null
        LoginScreenMode.PhoneSignIn -> LoginScreenMode.Landing
    }
}

/**
 * Landing view: owns the agreement, shake and open-document state and wraps the view model's
 * onLogin with the agreement gate.
 */
@Composable
private fun LoginLandingScreen(
    uiState: LoginUiState,
    onLogin: (LoginProvider) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Agreement acceptance is saveable, so a ticked box survives recreation.
    val hasAcceptedAgreement = rememberSaveable { mutableStateOf(false) }
    // Plain remember on purpose: after recreation the token restarts at 0, which LoginAgreementRow
    // treats as "no shake", so a restored screen does not wobble.
    val checkboxShakeToken = remember { mutableIntStateOf(0) }
    // Non-null means a document dialog is open. It is not saveable, so an open dialog closes after
    // recreation.
    val selectedDocument = remember { mutableStateOf<LoginDocument?>(null) }
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current

    TiduanSkyBackground(modifier = modifier) {
        LoginBadgeLayer()
        LoginBottomCard(
            checkboxShakeToken = checkboxShakeToken.intValue,
            errorMessage = uiState.errorMessage,
            hasAcceptedAgreement = hasAcceptedAgreement.value,
            isSigningIn = uiState.isSigningIn,
            signingInProvider = uiState.signingInProvider,
            onAgreementChange = { hasAcceptedAgreement.value = it },
            onDocumentSelected = { selectedDocument.value = it },
            onLogin = { provider ->
                // Without an accepted agreement, give feedback and shake the checkbox instead of signing in.
                if (!hasAcceptedAgreement.value) {
                    // Platform haptic plus a direct vibration at 0.32 intensity give two layers of
                    // feedback. Incrementing the token then restarts the shake effect in
                    // LoginAgreementRow, one shake per blocked tap.
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    vibrateLoginImpact(context, 0.32f)
                    checkboxShakeToken.intValue += 1
                } else {
                    onLogin(provider)
                }
            },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .safeDrawingPadding()
                .imePadding()
                .padding(horizontal = 6.dp, vertical = 6.dp),
        )
        // Shows the document dialog only while a document is selected. Dismissing it resets the
        // selection to null.
        selectedDocument.value?.let { document ->
            LoginDocumentDialog(
                document = document,
                onDismiss = { selectedDocument.value = null },
            )
        }
    }
}

/**
 * Fires one 18 ms vibration. Intensity is clamped to 0.1–1 and scaled to the 1–255 amplitude
 * range: 0.32 gives 255 × 0.32 = 81.6, rounded to 82, and 0.1 gives 25.5, rounded to 26.
 */
private fun vibrateLoginImpact(context: Context, intensity: Float) {
    val amplitude = (255 * intensity.coerceIn(0.1f, 1f)).roundToInt().coerceIn(1, 255)
    // From API 31 the default vibrator comes from VibratorManager; earlier levels use the legacy
    // VIBRATOR_SERVICE. If neither gives a vibrator, the function returns without vibrating.
    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        context.getSystemService(VibratorManager::class.java)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    } ?: return

    // Amplitude control needs VibrationEffect from API 26. Below that, only the 18 ms duration
    // applies and the computed amplitude is ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(18L, amplitude))
    } else {
        @Suppress("DEPRECATION")
        vibrator.vibrate(18L)
    }
}

/**
 * Full-size layer behind the bottom card. Its constraints scope is passed as the receiver to
 * ComposableSingletonsLoginScreen.badgeLayerContent.
 */
@Composable
private fun LoginBadgeLayer(modifier: Modifier = Modifier) {
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .semantics { contentDescription = "" },
    ) {
        ComposableSingletonsLoginScreen.badgeLayerContent(this)
    }
}

/**
 * Translucent bottom card holding the agreement row, the provider buttons and an optional error
 * line, stacked with 16 dp gaps.
 */
@Composable
private fun LoginBottomCard(
    checkboxShakeToken: Int,
    errorMessage: String?,
    hasAcceptedAgreement: Boolean,
    isSigningIn: Boolean,
    signingInProvider: LoginProvider?,
    onAgreementChange: (Boolean) -> Unit,
    onDocumentSelected: (LoginDocument) -> Unit,
    onLogin: (LoginProvider) -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(TiduanRadius.large)

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .widthIn(max = 370.dp),
        shape = shape,
        color = Color.Transparent,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Box {
            // Backdrop layer: a 46% card fill, blurred by 18 dp and clipped to the card shape,
            // drawn first so the sharper layer sits on top.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clip(shape)
                    .blur(18.dp)
                    .background(TiduanSemanticColor.surfaceCard.copy(alpha = 0.46f)),
            )
            // Foreground layer: an 80% card fill plus a 1 dp translucent white border that
            // outlines the shape.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clip(shape)
                    .background(TiduanSemanticColor.surfaceCard.copy(alpha = 0.8f))
                    .border(1.dp, TiduanPalette.white.copy(alpha = 0.36f), shape),
            )
            Column(
                modifier = Modifier.padding(horizontal = 22.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                LoginAgreementRow(
                    checkboxShakeToken = checkboxShakeToken,
                    hasAcceptedAgreement = hasAcceptedAgreement,
                    onAgreementChange = onAgreementChange,
                    onDocumentSelected = onDocumentSelected,
                )
                LoginProviderButtonRow(
                    isSigningIn = isSigningIn,
                    signingInProvider = signingInProvider,
                    onLogin = onLogin,
                )
                // The error line is composed only while uiState carries a message, so the card
                // shrinks back when the message is cleared.
                errorMessage?.let {
                    Text(
                        text = it,
                        modifier = Modifier.fillMaxWidth(),
                        color = TiduanSemanticColor.error,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/**
 * Row of provider buttons. Only WeChat and Phone are listed here, each taking an equal share of
 * the width.
 */
@Composable
private fun LoginProviderButtonRow(
    isSigningIn: Boolean,
    signingInProvider: LoginProvider?,
    onLogin: (LoginProvider) -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Below 300 dp of available width, buttons switch to compact mode: 8 dp side padding and a
        // 12 sp title instead of 14 dp and 15 sp.
        val isCompact = maxWidth < 300.dp
        val providers = listOf(LoginProvider.WeChat, LoginProvider.Phone)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Every button is disabled while any sign-in runs. Only the button whose provider
            // equals signingInProvider shows the spinner and keeps full opacity.
            providers.forEach { provider ->
                LoginProviderButton(
                    provider = provider,
                    isCompact = isCompact,
                    isDisabled = isSigningIn,
                    isLoading = signingInProvider == provider,
                    onClick = { onLogin(provider) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Agreement row: the checkbox with its shake animation, followed by the lead-in text and two links
 * that select the Privacy or Terms document.
 */
@Composable
private fun LoginAgreementRow(
    checkboxShakeToken: Int,
    hasAcceptedAgreement: Boolean,
    onAgreementChange: (Boolean) -> Unit,
    onDocumentSelected: (LoginDocument) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Shake progress, read by the checkbox offset below.
    val shakeOffset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    // Keyed on the token, so each increment from a blocked login restarts this effect.
    LaunchedEffect(checkboxShakeToken) {
        // Token 0 is the initial value and means no blocked tap has happened yet, so nothing
        // animates on first composition.
        if (checkboxShakeToken == 0) {
            return@LaunchedEffect
        }
        // The shake runs in the composition's scope rather than the effect's own, so a later key
        // change restarts the effect without that change cancelling the shake already running.
        scope.launch { shakeAgreement(shakeOffset) }
    }

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Offset x is sin(progress × 6π) × 9 pixels, so progress from 0 to 1 gives three full
        // swings within ±9 px. For example, 1/12 gives sin(π/2) × 9 = 9, and 0.5 gives sin(3π) =
        // 0.
        LoginAgreementCheckbox(
            checked = hasAcceptedAgreement,
            onClick = { onAgreementChange(!hasAcceptedAgreement) },
            modifier = Modifier.offset {
                // Horizontal wobble driven by the shake progress.
                IntOffset(
                    x = (sin(shakeOffset.value * PI.toFloat() * 6f) * 9f).roundToInt(),
                    y = 0,
                )
            },
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "已阅读并同意",
                color = TiduanSemanticColor.textSecondary,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
            LoginAgreementLink(
                text = "《隐私政策》",
                onClick = { onDocumentSelected(LoginDocument.Privacy) },
            )
            Text(
                text = "和",
                color = TiduanSemanticColor.textSecondary,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
            LoginAgreementLink(
                text = "《用户协议》",
                onClick = { onDocumentSelected(LoginDocument.Terms) },
            )
        }
    }
}

/**
 * 30 dp touch target around a 19 dp box. When checked, the box is filled and bordered in the
 * primary text color with a green check. When unchecked, it is transparent with a faded secondary
 * border.
 */
@Composable
private fun LoginAgreementCheckbox(
    checked: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val innerShape = RoundedCornerShape(7.dp)
    Box(
        modifier = modifier
            .size(30.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(19.dp)
                .background(
                    color = if (checked) TiduanSemanticColor.textPrimary else Color.Transparent,
                    shape = innerShape,
                )
                .border(
                    width = 1.6.dp,
                    color = if (checked) {
                        TiduanSemanticColor.textPrimary
                    } else {
                        TiduanSemanticColor.textSecondary.copy(alpha = 0.48f)
                    },
                    shape = innerShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) {
                Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = TiduanPalette.brandGreen,
                )
            }
        }
    }
}

/**
 * Single-line bold link text that ellipsizes when space runs out. The click area is the text
 * itself.
 */
@Composable
private fun LoginAgreementLink(
    text: String,
    onClick: () -> Unit,
) {
    Text(
        text = text,
        modifier = Modifier.clickable(onClick = onClick),
        color = TiduanSemanticColor.textPrimary,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Full-screen dialog showing a document's title, a close button and its page in a WebView filling
 * the remaining height.
 */
@Composable
private fun LoginDocumentDialog(
    document: LoginDocument,
    onDismiss: () -> Unit,
) {
    // Turning off the platform default width lets the Surface fill the window. safeDrawingPadding
    // keeps it clear of system bars and cutouts.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(12.dp),
            shape = RoundedCornerShape(20.dp),
            color = TiduanSemanticColor.surfaceCard,
            tonalElevation = 0.dp,
            shadowElevation = 8.dp,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = document.title,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    TextButton(
                        onClick = onDismiss,
                        content = ComposableSingletonsLoginScreen.closeButtonText,
                    )
                }
                AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            // Setting a WebViewClient keeps link navigation inside this WebView
                            // instead of handing it to an external browser. JavaScript stays off.
                            webViewClient = WebViewClient()
                            settings.javaScriptEnabled = false
                            loadUrl(document.url)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    update = { webView ->
                        if (webView.url != document.url) {
                            // update runs on recomposition. Comparing against the loaded URL
                            // reloads only when the document changes, not on every recomposition.
                            webView.loadUrl(document.url)
                        }
                    },
                )
            }
        }
    }
}

/**
 * One provider button. Clipping comes before clickable, so the ripple stays inside the 16 dp
 * rounded shape. Disabled buttons that are not loading drop to 62% opacity.
 */
@Composable
private fun LoginProviderButton(
    provider: LoginProvider,
    isCompact: Boolean,
    isDisabled: Boolean,
    isLoading: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(16.dp)
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(shape)
            .clickable(enabled = !isDisabled, onClick = onClick)
            .alpha(if (isDisabled && !isLoading) 0.62f else 1f),
        shape = shape,
        color = provider.backgroundColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = if (isCompact) 8.dp else 14.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner takes the icon's place at the same 18 dp size, so the label does not
            // shift while loading.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = provider.foregroundColor,
                    strokeWidth = 2.dp,
                )
            } else {
                LoginProviderIcon(provider)
            }
            Spacer(Modifier.width(6.dp))
            Text(
                text = provider.title,
                color = provider.foregroundColor,
                fontWeight = FontWeight.SemiBold,
                fontSize = provider.titleFontSize(isCompact),
                lineHeight = 20.sp,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/**
 * Provider icon at 18 dp. Apple and WeChat use drawables tinted with the foreground color; Phone
 * uses a Material icon.
 */
@Composable
private fun LoginProviderIcon(provider: LoginProvider) {
    when (provider) {
        LoginProvider.Apple -> Image(
            painter = painterResource(R.drawable.login_apple_icon),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            colorFilter = ColorFilter.tint(provider.foregroundColor),
        )
        LoginProvider.WeChat -> Image(
            painter = painterResource(R.drawable.login_wechat_icon),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            colorFilter = ColorFilter.tint(provider.foregroundColor),
        )
        LoginProvider.Phone -> Icon(
            imageVector = Icons.Rounded.PhoneIphone,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = provider.foregroundColor,
        )
    }
}

/**
 * Background per provider: primary text color for Apple, WeChat green for WeChat and the tint
 * color for Phone.
 */
private val LoginProvider.backgroundColor: Color
    get() = when (this) {
        LoginProvider.Apple -> TiduanSemanticColor.textPrimary
        LoginProvider.WeChat -> TiduanPalette.weChatGreen
        LoginProvider.Phone -> TiduanSemanticColor.tint
    }

/**
 * Every provider uses white for text, icons and spinner.
 */
private val LoginProvider.foregroundColor: Color
    get() = TiduanPalette.white

private val LoginProvider.title: String
    get() = when (this) {
        LoginProvider.Apple -> "Apple"
        LoginProvider.WeChat -> "微信"
        LoginProvider.Phone -> "手机"
    }

/**
 * Depends only on isCompact, giving the same size for every provider.
 */
private fun LoginProvider.titleFontSize(isCompact: Boolean): TextUnit {
    return when {
        isCompact -> 12.sp
        else -> 15.sp
    }
}

/**
 * Circular white badge rotated by badge.rotation, with the badge state's icon fitted inside a 2 dp
 * inset and a glossy highlight drawn over it.
 */
@Composable
internal fun LoginPhysicsBadge(
    badge: LoginPhysicsBadgeState,
    modifier: Modifier = Modifier,
) {
    // The layer carries a 10 px shadow in a circle shape without clipping there. The following
    // clip(CircleShape) does the clipping for background, border and content.
    Box(
        modifier = modifier
            .graphicsLayer {
                rotationZ = badge.rotation
                shadowElevation = 10f
                shape = CircleShape
                clip = false
            }
            .clip(CircleShape)
            .background(TiduanPalette.white)
            .border(2.4.dp, TiduanPalette.white.copy(alpha = 0.76f), CircleShape)
            .pointerInput(badge) {
                // A tap kicks the badge upwards.
                detectTapGestures {
                    // Tapping lowers vy by radius × 4.76. For example, a radius of 40 gives 190.4.
                    // pointerInput is keyed on badge, so gesture detection restarts when a
                    // different badge object is passed.
                    badge.vy -= badge.radius * 2.8f * 1.7f
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(id = badge.spec.iconRes),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .padding(2.dp),
            contentScale = ContentScale.Fit,
        )
        // Highlight: an oval over the region spanning 16–62% of the width and 9–27% of the height,
        // painted twice at 28% and 18% white. A ring is added with a radius of 38% of the smaller
        // side.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val topHighlight = Path().apply {
                addOval(
                    Rect(
                        left = size.width * 0.16f,
                        top = size.height * 0.09f,
                        right = size.width * 0.62f,
                        bottom = size.height * 0.27f,
                    ),
                )
            }
            drawOval(
                color = TiduanPalette.white.copy(alpha = 0.28f),
                topLeft = Offset(size.width * 0.16f, size.height * 0.09f),
                size = Size(size.width * 0.46f, size.height * 0.18f),
            )
            drawPath(topHighlight, color = TiduanPalette.white.copy(alpha = 0.18f))
            // For a 60 px badge the ring radius is 22.8 px. Its 1.2 dp stroke is converted to
            // pixels for the current density.
            drawCircle(
                color = TiduanPalette.white.copy(alpha = 0.24f),
                radius = minOf(size.width, size.height) * 0.38f,
                style = Stroke(width = 1.2.dp.toPx()),
            )
        }
    }
}

/**
 * Rotated banner card with rounded corners, a shadow and a white border around a stretched image.
 */
@Composable
internal fun LoginBannerCard(
    banner: LoginBannerState,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .graphicsLayer {
                rotationZ = banner.rotation
                shadowElevation = 12f
                // The Int argument is a percentage, so corners are 24% of the shorter side, and
                // the same shape is used for shadow, clip and border.
                shape = RoundedCornerShape(24)
                clip = false
            }
            .clip(RoundedCornerShape(24))
            .border(
                width = 1.dp,
                color = TiduanPalette.white.copy(alpha = 0.7f),
                shape = RoundedCornerShape(24),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // FillBounds stretches the drawable to the box without keeping its aspect ratio.
        Image(
            painter = painterResource(id = R.drawable.loginbannar),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
    }
}

/**
 * Returns one remembered LoginMotionInput and wires sensors to it for as long as this call stays
 * in composition.
 */
@Composable
internal fun rememberLoginMotionInput(): LoginMotionInput {
    val context = LocalContext.current
    val input = remember { LoginMotionInput() }

    // Keyed on context and input, so a new context or input disposes the old registration and
    // registers again. Without a sensor service, a no-op result is returned.
    DisposableEffect(context, input) {
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        if (manager == null) {
            NoopDisposableEffectResult()
        } else {
            // Gravity and linear acceleration are looked up separately. A device may lack either
            // one, and only the sensors present get registered.
            val gravity = manager.getDefaultSensor(Sensor.TYPE_GRAVITY)
            val linear = manager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
            val listener = LoginMotionListener(input)

            // One listener serves both sensors at game rate, and each registration feeds the same
            // input instance.
            gravity?.let {
                manager.registerListener(
                    listener,
                    it,
                    android.hardware.SensorManager.SENSOR_DELAY_GAME,
                )
            }
            linear?.let {
                manager.registerListener(
                    listener,
                    it,
                    android.hardware.SensorManager.SENSOR_DELAY_GAME,
                )
            }

            // The returned result is what Compose runs when the effect leaves composition or its
            // keys change.
            LoginMotionListenerDisposable(manager, listener)
        }
    }

    return input
}

/**
 * Uniform float in [from, until): nextFloat() in [0, 1) is scaled to the span and offset. For
 * example, from 2, until 5 and a draw of 0.5 give 3.5.
 */
internal fun Random.nextFloatIn(from: Float, until: Float): Float {
    // An empty or inverted range returns from, so equal bounds give that value back.
    if (from >= until) {
        return from
    }
    return from + (nextFloat() * (until - from))
}
