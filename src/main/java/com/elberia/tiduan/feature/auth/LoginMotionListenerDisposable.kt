/*
 * Lets a Compose DisposableEffect unregister the login motion listener from the SensorManager when
 * the effect leaves composition.
 */
package com.elberia.tiduan.feature.auth

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

internal class LoginMotionListenerDisposable(
    private val sensorManager: SensorManager,
    private val listener: LoginMotionListener,
) : DisposableEffectResult {
    override fun dispose() {
        sensorManager.unregisterListener(listener)
    }
}
