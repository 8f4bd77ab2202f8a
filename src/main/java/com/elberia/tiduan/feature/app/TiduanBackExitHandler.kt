/*
 * Handles the system back action with a double-press exit. Each press goes to a remembered
 * controller with the current monotonic time, and its returned action either shows a short toast
 * or finishes the hosting Activity.
 */
package com.elberia.tiduan.feature.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.elberia.tiduan.R

internal const val TiduanBackExitIntervalMillis = 2_000L

@Composable
internal fun TiduanDoubleBackToExitHandler(
    enabled: Boolean = true,
) {
    val context = LocalContext.current
    val promptText = stringResource(R.string.app_exit_double_back_toast)
    // remember keeps one controller across recompositions, so successive presses reach the same
    // object.
    val controller = remember { TiduanBackExitController() }
    BackHandler(enabled = enabled) {
        // elapsedRealtime is monotonic, so wall-clock changes cannot affect the press timing.
        when (controller.onBackPressed(nowMillis = SystemClock.elapsedRealtime())) {
            TiduanBackExitAction.ShowPrompt -> {
                Toast.makeText(
                    context,
                    promptText,
                    Toast.LENGTH_SHORT,
                ).show()
            }

            TiduanBackExitAction.Exit -> {
                context.findActivity()?.finish()
            }
        }
    }
}

/**
 * Walks the ContextWrapper chain down to an Activity; yields null if none is found, and then
 * finish is simply skipped.
 */
private tailrec fun Context.findActivity(): Activity? {
    return when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
}
