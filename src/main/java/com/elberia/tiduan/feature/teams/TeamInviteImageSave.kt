/*
 * Writes an invite bitmap through TiduanTeamInviteImageRenderer on the IO dispatcher, shows a
 * toast for the outcome and reports success. The public entry gives the helper a throwaway state,
 * which the helper moves to saving and then to saved or back to idle. The entry then reads the
 * final value as its result.
 */
package com.elberia.tiduan.feature.teams

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveInviteImageAndNotify(
    context: Context,
    savedMessage: String,
    saveFailedMessage: String,
    saveState: MutableState<TeamInviteSaveState>,
    bitmap: Bitmap,
    presentation: TeamInviteImagePresentation,
) {
    saveState.value = TeamInviteSaveState.saving
    // Any exception from the write becomes a failure result rather than escaping.
    val result = runCatching {
        withContext(Dispatchers.IO) {
            TiduanTeamInviteImageRenderer.saveToPictures(
                context = context,
                bitmap = bitmap,
                fileName = presentation.fileName,
            )
        }
    }
    if (result.isSuccess) {
        Toast.makeText(context, savedMessage, Toast.LENGTH_SHORT).show()
        saveState.value = TeamInviteSaveState.saved
    } else {
        Toast.makeText(context, saveFailedMessage, Toast.LENGTH_SHORT).show()
        // Failure resets to idle, so only saved means success.
        saveState.value = TeamInviteSaveState.idle
    }
}

/**
 * Saves the invite image with its toasts; the result is null when the save failed.
 */
internal suspend fun saveInviteImageToGallery(
    context: Context,
    bitmap: Bitmap,
    presentation: TeamInviteImagePresentation,
    savedMessage: String,
    failedMessage: String,
): Unit? {
    // Local to this call; no UI observes it.
    val saveState = mutableStateOf(TeamInviteSaveState.idle)
    saveInviteImageAndNotify(context, savedMessage, failedMessage, saveState, bitmap, presentation)
    return if (saveState.value == TeamInviteSaveState.saved) Unit else null
}
