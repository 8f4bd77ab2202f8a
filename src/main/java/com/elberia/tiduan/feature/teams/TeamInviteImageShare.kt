/*
 * Thin adapter that forwards a share to shareInviteImage, passing shareTitle as chooserTitle and
 * shareUnavailableMessage as unavailableMessage.
 */
package com.elberia.tiduan.feature.teams

import android.content.Context
import android.graphics.Bitmap

private suspend fun shareInviteImageOnce(
    context: Context,
    bitmap: Bitmap,
    presentation: TeamInviteImagePresentation,
    shareTitle: String,
    generationFailedMessage: String,
    shareUnavailableMessage: String,
) = shareInviteImage(
    context = context,
    bitmap = bitmap,
    presentation = presentation,
    chooserTitle = shareTitle,
    generationFailedMessage = generationFailedMessage,
    unavailableMessage = shareUnavailableMessage,
)
