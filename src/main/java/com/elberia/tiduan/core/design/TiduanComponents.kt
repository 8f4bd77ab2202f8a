package com.elberia.tiduan.core.design

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

// The shared building blocks of every Tiduan screen. Each takes only what its callers pass; the
// empty and fixed slot contents come from ComposableSingletonsTiduanComponents.

/**
 * Draws no press, hover or focus feedback at all. TiduanTheme installs it as LocalIndication.
 */
object TiduanNoIndication : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode = object : Modifier.Node() {}

    override fun equals(other: Any?): Boolean = other === this

    override fun hashCode(): Int = System.identityHashCode(this)
}

/**
 * Sets the system bar icon tone (light bars take dark icons) and, when given, the navigation bar
 * colour; the earlier look comes back when the caller leaves the composition. Bars hidden here are
 * shown again then too.
 */
@Composable
fun TiduanSystemBarAppearance(
    lightStatusBars: Boolean = true,
    lightNavigationBars: Boolean = true,
    navigationBarColor: Color? = null,
    statusBarsVisible: Boolean = true,
    hideNavigationBar: Boolean = false,
) {
    val view = LocalView.current
    DisposableEffect(view, lightStatusBars, lightNavigationBars, navigationBarColor) {
        val window = view.context.findTiduanActivity()?.window
            ?: return@DisposableEffect TiduanSystemBarAppearanceNoOpOnDispose()
        val controller = WindowCompat.getInsetsController(window, view)
        val previousStatusBarIcons = controller.isAppearanceLightStatusBars
        val previousNavigationBarIcons = controller.isAppearanceLightNavigationBars
        val previousNavigationBarColor = window.navigationBarColor
        val previousContrastEnforced = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced
        } else {
            null
        }
        controller.isAppearanceLightStatusBars = lightStatusBars
        controller.isAppearanceLightNavigationBars = lightNavigationBars
        if (navigationBarColor != null) {
            window.navigationBarColor = navigationBarColor.toArgb()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.isNavigationBarContrastEnforced = false
            }
        }
        TiduanSystemBarAppearanceOnDispose(
            controller = controller,
            previousStatusBarIcons = previousStatusBarIcons,
            previousNavigationBarIcons = previousNavigationBarIcons,
            window = window,
            previousNavigationBarColor = previousNavigationBarColor,
            previousNavigationBarContrastEnforced = previousContrastEnforced,
        )
    }
    DisposableEffect(view, statusBarsVisible, hideNavigationBar) {
        val window = view.context.findTiduanActivity()?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        if (!statusBarsVisible) controller?.hide(WindowInsetsCompat.Type.statusBars())
        if (hideNavigationBar) controller?.hide(WindowInsetsCompat.Type.navigationBars())
        onDispose {
            if (!statusBarsVisible) controller?.show(WindowInsetsCompat.Type.statusBars())
            if (hideNavigationBar) controller?.show(WindowInsetsCompat.Type.navigationBars())
        }
    }
}

private tailrec fun Context.findTiduanActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findTiduanActivity()
    else -> null
}

/**
 * A scaffold drawn edge to edge: the top bar takes the status bar inset itself, and the content
 * padding holds the remaining safe-drawing insets (without the navigation bar when
 * applyNavigationBarPadding is false).
 */
@Composable
fun TiduanEdgeToEdgeScaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = ComposableSingletonsTiduanComponents.emptyTopBar,
    bottomBar: @Composable () -> Unit = ComposableSingletonsTiduanComponents.emptyBottomBar,
    containerColor: Color = TiduanSemanticColor.surfaceLight,
    consumeWindowInsets: Boolean = false,
    applyNavigationBarPadding: Boolean = true,
    content: @Composable (PaddingValues) -> Unit,
) {
    Scaffold(
        modifier = modifier,
        topBar = topBar,
        bottomBar = bottomBar,
        containerColor = containerColor,
        contentWindowInsets = if (applyNavigationBarPadding) {
            WindowInsets.safeDrawing
        } else {
            WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)
        },
    ) { innerPadding ->
        if (consumeWindowInsets) {
            Box(modifier = Modifier.consumeWindowInsets(innerPadding)) {
                content(innerPadding)
            }
        } else {
            content(innerPadding)
        }
    }
}

/**
 * A centred title between a navigation slot and an actions slot, below the status bar.
 */
@Composable
fun TiduanTopNavigationBar(
    title: String,
    navigationIcon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = Color.Transparent,
    actions: @Composable RowScope.() -> Unit = ComposableSingletonsTiduanComponents.emptyActions,
    titleContent: (@Composable () -> Unit)? = null,
) {
    Surface(modifier = modifier.fillMaxWidth(), color = containerColor) {
        Box(
            modifier = Modifier
                .statusBarsPadding()
                .fillMaxWidth()
                .height(TiduanComponentToken.TopNavigationBar.height),
        ) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .width(TiduanComponentToken.TopNavigationBar.sideSlotWidth),
                contentAlignment = Alignment.Center,
            ) {
                navigationIcon()
            }
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = TiduanComponentToken.TopNavigationBar.sideSlotWidth),
                contentAlignment = Alignment.Center,
            ) {
                if (titleContent != null) {
                    titleContent()
                } else {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium,
                        color = TiduanSemanticColor.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Row(
                modifier = Modifier.align(Alignment.CenterEnd),
                verticalAlignment = Alignment.CenterVertically,
                content = actions,
            )
        }
    }
}

@Composable
fun TiduanNavigationBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    IconButton(
        onClick = onClick,
        modifier = modifier.size(TiduanComponentToken.TopNavigationBar.iconButtonSize),
        enabled = enabled,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(TiduanComponentToken.TopNavigationBar.iconSize),
            tint = TiduanSemanticColor.textPrimary,
        )
    }
}

/**
 * A white rounded card whose children stack with a 12.dp gap.
 */
@Composable
fun TiduanCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(20.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(TiduanRadius.large),
        color = TiduanSemanticColor.surfaceCard,
        contentColor = TiduanSemanticColor.textPrimary,
    ) {
        Column(
            modifier = Modifier.padding(contentPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/**
 * A card with the message in the error colour and, when both are given, one text action.
 */
@Composable
fun TiduanErrorCard(
    message: String,
    modifier: Modifier = Modifier,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) {
    TiduanCard(modifier = modifier.fillMaxWidth()) {
        Text(
            text = message,
            style = MaterialTheme.typography.bodyMedium,
            color = TiduanSemanticColor.error,
        )
        if (actionText != null && onAction != null) {
            TextButton(onClick = onAction, modifier = Modifier.align(Alignment.End)) {
                Text(text = actionText, color = TiduanSemanticColor.link)
            }
        }
    }
}

@Composable
fun TiduanLoadingCard(
    text: String,
    modifier: Modifier = Modifier,
) {
    TiduanCard(modifier = modifier) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
                color = TiduanSemanticColor.highlight,
            )
            Text(
                text = text,
                style = MaterialTheme.typography.bodyMedium,
                color = TiduanSemanticColor.textSecondary,
            )
        }
    }
}

@Composable
fun TiduanEmptyState(
    title: String,
    description: String,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 32.dp, horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            color = TiduanSemanticColor.textPrimary,
            textAlign = TextAlign.Center,
        )
        Text(
            text = description,
            style = MaterialTheme.typography.bodyMedium,
            color = TiduanSemanticColor.textSecondary,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
fun TiduanPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) = TiduanTokenButton(
    text, onClick, modifier, enabled, loading,
    TiduanComponentToken.PrimaryButton.background, TiduanComponentToken.PrimaryButton.foreground,
)

@Composable
fun TiduanSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) = TiduanTokenButton(
    text, onClick, modifier, enabled, loading,
    TiduanComponentToken.SecondaryButton.background, TiduanComponentToken.SecondaryButton.foreground,
)

/** Both button kinds share the primary's height, corners and padding; only their colours differ. */
@Composable
private fun TiduanTokenButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    loading: Boolean,
    background: Color,
    foreground: Color,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = TiduanComponentToken.PrimaryButton.height),
        enabled = enabled,
        shape = RoundedCornerShape(TiduanComponentToken.PrimaryButton.cornerRadius),
        colors = ButtonDefaults.buttonColors(containerColor = background, contentColor = foreground),
        contentPadding = PaddingValues(
            horizontal = TiduanComponentToken.PrimaryButton.horizontalPadding,
            vertical = TiduanComponentToken.PrimaryButton.verticalPadding,
        ),
    ) {
        TiduanButtonContent(text, loading, foreground)
    }
}

@Composable
private fun TiduanButtonContent(
    text: String,
    loading: Boolean,
    color: Color,
) {
    if (loading) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = color,
        )
        Spacer(modifier = Modifier.width(8.dp))
    }
    Text(text = text, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * A full-width action in one of the three looks; Destructive is red text on the card colour.
 */
@Composable
fun TiduanDetailActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: TiduanActionButtonVariant = TiduanActionButtonVariant.Primary,
    enabled: Boolean = true,
    isLoading: Boolean = false,
) {
    val (background, foreground) = when (variant) {
        TiduanActionButtonVariant.Primary ->
            TiduanComponentToken.PrimaryButton.background to TiduanComponentToken.PrimaryButton.foreground
        TiduanActionButtonVariant.Secondary ->
            TiduanComponentToken.SecondaryButton.background to TiduanComponentToken.SecondaryButton.foreground
        TiduanActionButtonVariant.Destructive -> TiduanSemanticColor.surfaceLight to TiduanSemanticColor.error
    }
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = TiduanComponentToken.GroupedActionButton.height),
        enabled = enabled,
        shape = RoundedCornerShape(TiduanComponentToken.GroupedActionButton.cornerRadius),
        colors = ButtonDefaults.buttonColors(containerColor = background, contentColor = foreground),
    ) {
        TiduanButtonContent(text, isLoading, foreground)
    }
}

/**
 * A full-width, centred cancel action for the foot of a dialog.
 */
@Composable
fun TiduanCenteredDialogCancelButton(
    text: String,
    onClick: () -> Unit,
) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(
            text = text,
            color = TiduanSemanticColor.textSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
fun TiduanConfirmationDialog(
    title: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    cancelText: String = "取消",
    confirmEnabled: Boolean = true,
    dismissEnabled: Boolean = true,
    confirmVariant: TiduanActionButtonVariant = TiduanActionButtonVariant.Primary,
) {
    AlertDialog(
        onDismissRequest = { if (dismissEnabled) onDismiss() },
        title = { Text(text = title) },
        text = { Text(text = message, color = TiduanSemanticColor.textSecondary) },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = confirmEnabled) {
                Text(
                    text = confirmText,
                    color = if (confirmVariant == TiduanActionButtonVariant.Destructive) {
                        TiduanSemanticColor.error
                    } else {
                        TiduanSemanticColor.highlight
                    },
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = dismissEnabled) {
                Text(text = cancelText, color = TiduanSemanticColor.textSecondary)
            }
        },
    )
}

@Composable
fun TiduanSelectablePill(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Surface(
        onClick = onClick,
        modifier = modifier.heightIn(min = 40.dp),
        enabled = enabled,
        shape = CircleShape,
        color = if (selected) TiduanPalette.brandLightGreen else TiduanSemanticColor.surfaceLight,
        contentColor = TiduanSemanticColor.textPrimary,
    ) {
        Box(contentAlignment = Alignment.Center, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
            Text(text = text, style = MaterialTheme.typography.labelLarge, maxLines = 1)
        }
    }
}

@Composable
fun TiduanSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        thumbContent = ComposableSingletonsTiduanComponents.switchThumbSpacer,
        colors = SwitchDefaults.colors(
            checkedTrackColor = TiduanSemanticColor.highlight,
            checkedThumbColor = TiduanSemanticColor.textInverse,
        ),
    )
}

@Composable
fun TiduanBadge(
    text: String,
    containerColor: Color,
    contentColor: Color,
) {
    Surface(shape = CircleShape, color = containerColor, contentColor = contentColor) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}

/**
 * A full-screen column kept inside the safe-drawing insets.
 */
@Composable
fun TiduanSafeContentColumn(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TiduanSemanticColor.surfaceLight)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(contentPadding),
        verticalArrangement = verticalArrangement,
        content = content,
    )
}

@Composable
fun TiduanScreenColumn(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(contentPadding),
        verticalArrangement = verticalArrangement,
        content = content,
    )
}

/**
 * The sky gradient behind the login and consent screens.
 */
@Composable
fun TiduanSkyBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(TiduanSemanticColor.skyBackgroundTop, TiduanSemanticColor.skyBackgroundBottom),
                ),
            ),
        content = content,
    )
}

@Composable
fun TiduanAppBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(TiduanSemanticColor.surfaceLight),
        content = content,
    )
}

/**
 * A card-coloured bar holding one full-width primary action above the navigation bar.
 */
@Composable
fun TiduanBottomActionBar(
    title: String,
    onActionClick: () -> Unit,
    enabled: Boolean = true,
    showLoadingIndicator: Boolean = false,
) {
    Surface(modifier = Modifier.fillMaxWidth(), color = TiduanSemanticColor.surfaceCard) {
        Box(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 12.dp),
        ) {
            TiduanPrimaryButton(
                text = title,
                onClick = onActionClick,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                loading = showLoadingIndicator,
            )
        }
    }
}
