/*
 * Receives the browser redirect back into the app, hands its URL to the shared coordinator and
 * closes itself. The activity is not a Hilt entry point, so it gets the coordinator through an
 * EntryPoint. Both onCreate and onNewIntent route through handleCallbackIntent, so a redirect
 * delivered to an existing instance also completes the flow.
 */
package com.elberia.tiduan.core.apple

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

class AppleAuthCallbackActivity : ComponentActivity() {
    /**
     * Looked up lazily, on the first callback, from the application's singleton component.
     */
    private val coordinator by lazy {
        EntryPointAccessors.fromApplication(
            applicationContext,
            AppleAuthEntryPoint::class.java,
        ).appleAuthCoordinator()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleCallbackIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleCallbackIntent(intent)
    }

    private fun handleCallbackIntent(callbackIntent: Intent?) {
        val callbackUrl = callbackIntent?.dataString
        // A missing or blank data URL is reported to the coordinator as an error instead of being
        // passed along.
        if (callbackUrl.isNullOrBlank()) {
            coordinator.completeError("Apple callback intent did not include a URL.")
        } else {
            coordinator.completeFromCallback(callbackUrl)
        }
        // Runs on both branches, so the activity never stays on screen.
        finish()
    }

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface AppleAuthEntryPoint {
        fun appleAuthCoordinator(): AppleAuthCoordinator
    }
}
