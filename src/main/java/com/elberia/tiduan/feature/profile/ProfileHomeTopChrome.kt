/*
 * Draws the profile home's top bar and builds the profile error dialog's content. The bar is a
 * full-width surface whose opacity comes from the chrome presentation, with an optional fading
 * mini avatar centered in its lower band and a right-aligned row of header action icons. Each icon
 * sends its action to either the membership or the settings callback. The dialog builder chooses
 * its title from the route the error came from.
 */
package com.elberia.tiduan.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.elberia.tiduan.core.auth.AuthSessionView

// This part of the file holds the top chrome of the profile home screen, its header
// action handling, and the builder for the operation error dialog presentation.

@Composable
internal fun ProfileHomeTopChrome(
    chrome: ProfileHomeChromePresentation,
    presentation: ProfileHomeHeaderPresentation,
    session: AuthSessionView,
    statusBarHeight: Dp,
    contentHeight: Dp,
    onOpenMembership: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenProfileSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The height spans the status bar plus the content band, so the tinted backdrop also sits
    // behind the status bar; for example, 24dp + 56dp gives 80dp.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(statusBarHeight + contentHeight)
            .background(MaterialTheme.colorScheme.surface.copy(alpha = chrome.backgroundAlpha)),
    ) {
        // When the avatar is hidden it is not composed at all, so there is no invisible click
        // target.
        if (chrome.miniAvatarVisible) {
            // The mini avatar fades in with scroll progress and opens the profile settings.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .height(contentHeight)
                    .alpha(chrome.miniAvatarProgress)
                    .clickable(onClick = onOpenProfileSettings),
                contentAlignment = Alignment.Center,
            ) {
                ProfileAvatar(session, 40)
            }
        }
        // Aligned to the bottom end and given only contentHeight, so the icons stay below the
        // status bar area and are vertically centered in the band.
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .height(contentHeight)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One button per action, in list order; an empty list shows no buttons.
            presentation.actions.forEach { action ->
                IconButton(
                    onClick = remember(action, onOpenMembership, onOpenSettings) {
                        {
                            // The remember keys include both callbacks, so the cached click lambda
                            // is rebuilt when either one changes and never calls a stale callback.
                            when (action.action) {
                                ProfileHomeHeaderAction.Membership -> onOpenMembership()
                                ProfileHomeHeaderAction.Settings -> onOpenSettings()
                            }
                        }
                    },
                ) {
                    // The label doubles as the button's accessibility description.
                    Icon(
                        imageVector = action.icon.toImageVector(),
                        contentDescription = action.accessibilityLabel,
                        tint = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
    }
}

/**
 * Only an exact match with the profile settings route gets the profile-specific title; a null or
 * any other route gets the generic one, and the message passes through unchanged.
 */
internal fun profileOperationErrorDialogPresentation(
    route: String?,
    message: String,
): ProfileOperationErrorDialogPresentation =
    ProfileOperationErrorDialogPresentation(
        title = if (route == ProfileRoute.ProfileSettings.route) "个人资料更新失败" else "操作失败",
        message = message,
        confirmTitle = "好",
    )
