/*
 * Copies gravity and linear-acceleration sensor readings into a shared LoginMotionInput. Each axis
 * is divided by standard gravity, and the X axis sign is flipped. Linear-acceleration events also
 * bump a counter.
 */
package com.elberia.tiduan.feature.auth

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

// Readings are scaled to multiples of standard gravity.
internal class LoginMotionListener(
    private val motionInput: LoginMotionInput,
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_GRAVITY -> {
                val gravityMetersPerSecond = 9.80665f
                motionInput.gravityX = -(event.values.getOrNull(0) ?: 0f) / gravityMetersPerSecond
                // A missing Y value falls back to 1 g. An empty values array therefore yields
                // gravity 0, 1, 0.
                motionInput.gravityY = (event.values.getOrNull(1) ?: gravityMetersPerSecond) / gravityMetersPerSecond
                motionInput.gravityZ = (event.values.getOrNull(2) ?: 0f) / gravityMetersPerSecond
            }

            Sensor.TYPE_LINEAR_ACCELERATION -> {
                val gravityMetersPerSecond = 9.80665f
                motionInput.shakeX = -(event.values.getOrNull(0) ?: 0f) / gravityMetersPerSecond
                motionInput.shakeY = (event.values.getOrNull(1) ?: 0f) / gravityMetersPerSecond
                motionInput.shakeZ = (event.values.getOrNull(2) ?: 0f) / gravityMetersPerSecond
                // The token counts each linear-acceleration event. A change marks a new reading
                // even when the values repeat.
                motionInput.shakeToken += 1
            }
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
