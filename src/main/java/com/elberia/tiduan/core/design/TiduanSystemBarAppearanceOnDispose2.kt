/*
 * When a disposable effect ends, writes the values given at construction back to the window:
 * light-icon flags for both bars, the navigation bar color, and contrast enforcement on Android 10
 * and newer.
 */
package com.elberia.tiduan.core.design

import android.os.Build
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

// Restores the system bar appearance that was in place before the effect ran.
class TiduanSystemBarAppearanceOnDispose(
    private val controller: WindowInsetsControllerCompat,
    private val previousStatusBarIcons: Boolean,
    private val previousNavigationBarIcons: Boolean,
    private val window: Window,
    private val previousNavigationBarColor: Int,
    private val previousNavigationBarContrastEnforced: Boolean?,
) : DisposableEffectResult {
    override fun dispose() {
        controller.isAppearanceLightStatusBars = previousStatusBarIcons
        controller.isAppearanceLightNavigationBars = previousNavigationBarIcons
        window.navigationBarColor = previousNavigationBarColor
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A null value leaves the current contrast setting untouched.
            previousNavigationBarContrastEnforced?.let(window::setNavigationBarContrastEnforced)
        }
    }
}
