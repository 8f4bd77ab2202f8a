/*
 * Shows a team's invite as a full-screen dialog, either as a rendered invite image with share and
 * save actions or as a notice that invites are closed. TeamInviteDialog picks the branch from a
 * TeamInviteDialogState, which inviteDialogState derives from the team's inviteJoinEnabled flag.
 * Both branches sit inside TeamInviteFullscreenOverlay, whose dimmed backdrop dismisses on tap
 * while consumeClicks keeps taps on the content from reaching it. Sharing writes the bitmap to a
 * temporary PNG off the main thread and then opens a chooser. Saving tracks an idle, saving and
 * saved state that drives the button label and disables both buttons while a save runs.
 */
package com.elberia.tiduan.feature.teams

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanPrimaryButton
import com.elberia.tiduan.core.design.TiduanSecondaryButton
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.design.TiduanSystemBarAppearance
import com.elberia.tiduan.core.team.TeamView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Width divided by height of the invite image; the layout code multiplies or divides by it to
 * convert between the two sides.
 */
private const val TeamInviteImageAspectRatio = 0.71428573f

private const val TeamInviteOverlayScrimOpacity = 0.64f

/**
 * A team that allows joining gets the image dialog; any other team gets the closed notice.
 */
fun TeamView.inviteDialogState(): TeamInviteDialogState =
    when {
        inviteJoinEnabled -> TeamInviteDialogState.invite
        else -> TeamInviteDialogState.closedNotice
    }

@Composable
fun TeamInviteDialog(
    currentUserId: String,
    dialogState: TeamInviteDialogState,
    onDismiss: () -> Unit,
    onOpenInviteSettings: (() -> Unit)? = null,
    team: TeamView
) {
    when (dialogState) {
        TeamInviteDialogState.invite -> TeamInviteImageDialog(
            onDismiss = onDismiss,
            view = team
        )
        TeamInviteDialogState.closedNotice -> TeamInviteClosedNoticeDialog(
            currentUserId = currentUserId,
            onDismiss = onDismiss,
            onOpenInviteSettings = onOpenInviteSettings,
            view = team
        )
    }
}

@Composable
private fun TeamInviteImageDialog(
    onDismiss: () -> Unit,
    view: TeamView
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The presentation and the bitmap are rebuilt only when one of these five fields changes, so
    // recomposition neither reruns the formatting nor redraws the bitmap.
    val presentation = remember(
        view.id,
        view.teamType,
        view.name,
        view.educationGrade?.name,
        view.inviteCode
    ) {
        view.inviteImagePresentation()
    }
    val bitmap = remember(
        view.id,
        view.teamType,
        view.name,
        view.educationGrade?.name,
        view.inviteCode
    ) {
        // The bitmap is rendered synchronously, during composition, the first time and whenever a
        // key changes.
        TiduanTeamInviteImageRenderer.makeBitmap(context.resources, view)
    }
    val imageBitmap = remember(bitmap) {
        bitmap.asImageBitmap()
    }
    // Keyed on team and invite code, so switching to another team or a new code resets the label
    // to idle.
    var saveState by remember(view.id, view.inviteCode) {
        mutableStateOf(TeamInviteSaveState.idle)
    }
    // Strings are resolved here because the click lambdas and suspend helpers below run outside
    // composition, where stringResource cannot be called.
    val shareChooserTitle = stringResource(
        id = R.string.team_check_in_detail_invite_share
    )
    val shareUnavailableMessage = stringResource(
        id = R.string.team_check_in_detail_invite_share_unavailable
    )
    val generationFailedMessage = stringResource(
        id = R.string.team_check_in_detail_invite_image_generation_failed
    )
    val saveFailedMessage = stringResource(
        id = R.string.team_check_in_detail_invite_save_failed
    )
    val savedMessage = stringResource(
        id = R.string.team_check_in_detail_invite_saved_image
    )

    TeamInviteFullscreenOverlay(onDismiss = onDismiss) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize()
        ) {
            val imageWidth = teamInviteImageWidth(
                maxWidth = maxWidth,
                maxHeight = maxHeight
            )
            // Example: a 312dp width gives 312 / 0.71428573 ≈ 436.8dp of height.
            val imageHeight = imageWidth / TeamInviteImageAspectRatio

  // The padding comes before consumeClicks, so taps in the 24dp and 28dp margins still fall
  // through to the backdrop and dismiss. safeDrawingPadding is needed because the dialog draws
  // behind the system bars.
  Column(

    verticalArrangement = Arrangement.spacedBy(18.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    modifier = Modifier
      .align(Alignment.Center)
      .padding(horizontal = 24.dp, vertical = 28.dp)
      .safeDrawingPadding()
      .consumeClicks()
  ) {

                Image(
                    bitmap = imageBitmap,
                    contentDescription = presentation.contentDescription,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .width(imageWidth)
                        .height(imageHeight)
                        .clip(RoundedCornerShape(18.dp))
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.width(imageWidth)
                ) {
                    // A running save disables both buttons; a share does not touch saveState, so
                    // nothing is disabled while sharing.
                    val isSaving = saveState == TeamInviteSaveState.saving
                    TiduanPrimaryButton(
                        text = shareChooserTitle,
                        onClick = {
                            scope.launch {
                                shareInviteImage(
                                    context = context,
                                    bitmap = bitmap,
                                    presentation = presentation,
                                    chooserTitle = shareChooserTitle,
                                    generationFailedMessage = generationFailedMessage,
                                    unavailableMessage = shareUnavailableMessage
                                )
                            }
                        },
                        enabled = !isSaving,
                        modifier = Modifier.weight(1f)
                    )
                    TiduanSecondaryButton(
                        text = teamInviteSaveButtonText(saveState),
                        onClick = {
                            scope.launch {
                                // Set before the suspend call so both buttons disable at once. A
                                // non-null result from saveInviteImageToGallery counts as success
                                // and shows the saved label; null puts the button back to idle so
                                // it can be retried.
                                saveState = TeamInviteSaveState.saving
                                saveInviteImageToGallery(
                                    context = context,
                                    bitmap = bitmap,
                                    presentation = presentation,
                                    savedMessage = savedMessage,
                                    failedMessage = saveFailedMessage
                                )?.let {
                                    saveState = TeamInviteSaveState.saved
                                } ?: run {
                                    saveState = TeamInviteSaveState.idle
                                }
                            }
                        },
                        enabled = !isSaving,
                        modifier = Modifier.weight(1f)
                    )
                }
                TeamInviteBottomCloseButton(
                    modifier = Modifier.padding(top = 24.dp),
                    onDismiss = onDismiss
                )
            }
        }
    }
}

@Composable
private fun TeamInviteClosedNoticeDialog(
    currentUserId: String,
    onDismiss: () -> Unit,
    onOpenInviteSettings: (() -> Unit)?,
    view: TeamView
) {
    // Whether a settings callback exists is passed in, so the presentation can tailor its message
    // and settings flag to the caller.
    val presentation = view.inviteClosedNoticePresentation(
        currentUserId = currentUserId,
        hasOpenInviteSettings = onOpenInviteSettings != null
    )

    TeamInviteFullscreenOverlay(onDismiss = onDismiss) {
        TiduanCard(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .widthIn(max = 320.dp)
                .padding(horizontal = 28.dp)
                .consumeClicks(),
            contentPadding = PaddingValues(horizontal = 22.dp, vertical = 24.dp)
        ) {
  Column(

    verticalArrangement = Arrangement.spacedBy(18.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    modifier = Modifier.fillMaxWidth()
  ) {

                Text(
                    text = presentation.message,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        fontWeight = FontWeight.SemiBold
                    ),
                    color = TiduanSemanticColor.textPrimary,
                    textAlign = TextAlign.Center
                )
                // Both conditions must hold: the presentation may ask for the action, but the
                // button appears only if a callback was actually supplied.
                if (
                    presentation.showOpenSettingsAction &&
                    onOpenInviteSettings != null
                ) {
                    TiduanPrimaryButton(
                        text = stringResource(
                            id = R.string.team_check_in_detail_invite_open_settings
                        ),
                        onClick = onOpenInviteSettings,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }
}

@Composable
private fun TeamInviteFullscreenOverlay(
    onDismiss: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    // Invoked on every composition of the overlay with statusBarsVisible = false and
    // hideNavigationBar = false.
    TiduanSystemBarAppearance(
        statusBarsVisible = false,
        hideNavigationBar = false
    )
    // usePlatformDefaultWidth = false lets the backdrop span the whole window instead of the
    // platform's default dialog width. decorFitsSystemWindows = false lets the content extend
    // under the system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // Any tap on the dimmed backdrop dismisses, as does the system back action through
        // onDismissRequest. Content must call consumeClicks to stay tappable without closing.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = TeamInviteOverlayScrimOpacity))
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}

@Composable
private fun TeamInviteBottomCloseButton(
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit
) {
    // The outer Box draws the translucent circle; the IconButton is sized to the same 44dp so its
    // touch target covers the whole circle.
    Box(
        modifier = modifier
            .size(44.dp)
            .background(
                color = Color.White.copy(alpha = 0.16f),
                shape = CircleShape
            ),
        contentAlignment = Alignment.Center
    ) {
        IconButton(
            onClick = onDismiss,
            modifier = Modifier.size(44.dp)
        ) {
            TeamInviteCloseIcon()
        }
    }
}

@Composable
private fun teamInviteSaveButtonText(saveState: TeamInviteSaveState): String =
    when (saveState) {
        TeamInviteSaveState.idle -> stringResource(
            id = R.string.team_check_in_detail_invite_save_image
        )
        TeamInviteSaveState.saving -> stringResource(
            id = R.string.team_check_in_detail_invite_saving_image
        )
        TeamInviteSaveState.saved -> stringResource(
            id = R.string.team_check_in_detail_invite_saved_image
        )
    }

/**
 * Callers must launch this from a coroutine. It does not return a result; failures are reported to
 * the user by a short toast.
 */
internal suspend fun shareInviteImage(
    context: Context,
    bitmap: Bitmap,
    presentation: TeamInviteImagePresentation,
    chooserTitle: String,
    generationFailedMessage: String,
    unavailableMessage: String
) {
    // The PNG write runs on Dispatchers.IO. runCatching turns any exception from it into the
    // generation-failed toast and an early return, so no chooser opens without a file.
    val shareUri = runCatching<Uri> {
        withContext(Dispatchers.IO) {
            TiduanTeamInviteImageRenderer.writeTemporaryPng(
                context = context,
                bitmap = bitmap,
                baseFileName = presentation.fileName
            )
        }
    }.getOrElse {
        Toast.makeText(
            context,
            generationFailedMessage,
            Toast.LENGTH_SHORT
        ).show()
        return
    }

    shareInviteImageUri(
        context = context,
        chooserTitle = chooserTitle,
        unavailableMessage = unavailableMessage,
        uri = shareUri
    )
}

private fun shareInviteImageUri(
    context: Context,
    chooserTitle: String,
    unavailableMessage: String,
    uri: Uri
) {
    // The read grant goes on the inner intent and again on the chooser, so the app the user picks
    // can open the content URI.
    val baseIntent = Intent(Intent.ACTION_SEND)
        .setType("image/*")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is not an Activity.
    val chooser = Intent.createChooser(baseIntent, chooserTitle)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    try {
        context.startActivity(chooser)
    } catch (error: ActivityNotFoundException) {
        Toast.makeText(
            context,
            unavailableMessage,
            Toast.LENGTH_SHORT
        ).show()
    }
}

/**
 * Fits the image to both screen sides. Width allows 24dp of margin per side and is capped at
 * 420dp. Height reserves 224dp for buttons and spacing, but never counts fewer than 260dp of
 * height. Example at 360×800dp: width 312, height (800 − 224) × 0.714 ≈ 411.4, result 312. At
 * 800×360dp: width 420, height is 136 raised to 260, giving ≈ 185.7, which the 240dp floor lifts
 * to 240.
 */
private fun teamInviteImageWidth(
    maxWidth: Dp,
    maxHeight: Dp
): Dp {
    val widthByScreen = (maxWidth - 48.dp)
        .coerceAtMost(420.dp)
    val heightByScreen = ((maxHeight - 224.dp)
        .coerceAtLeast(260.dp)) * TeamInviteImageAspectRatio
    return minOf(widthByScreen, heightByScreen)
        .coerceAtLeast(240.dp)
}

// Swallows taps so they don't reach the dismissing scrim behind the content.
@Composable
private fun Modifier.consumeClicks(): Modifier {
    // A remembered source with no indication keeps the swallowed taps from showing a ripple on the
    // content.
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = {}
    )
}

@Composable
private fun TeamInviteCloseIcon() {
    // The tint is white so the icon stands out on the translucent circle over the dark backdrop.
    Icon(
        imageVector = Icons.Rounded.Close,
        contentDescription = "关闭",
        tint = Color.White,
    )
}
