/*
 * Sets up the app's single activity. It turns on edge-to-edge drawing with light-styled system
 * bars, then sets the Compose content to the app root wrapped in the theme. Hilt injection comes
 * through the generated base class.
 */
package com.elberia.tiduan

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.elberia.tiduan.core.design.TiduanTheme
import com.elberia.tiduan.feature.app.TiduanApp
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both bars use the light style. The status bar stays transparent in light and dark mode.
        // The navigation bar gets a black scrim in dark mode.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                scrim = Color.TRANSPARENT,
                darkScrim = Color.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.light(
                scrim = Color.TRANSPARENT,
                darkScrim = Color.BLACK,
            ),
        )

        setContent {
            TiduanTheme {
                TiduanApp()
            }
        }
    }
}
