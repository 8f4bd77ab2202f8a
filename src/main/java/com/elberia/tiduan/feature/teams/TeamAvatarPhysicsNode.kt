/*
 * Keeps one avatar circle's fixed identity and drawing data, plus Compose-observable position,
 * velocity and spin that change over time. A tap impulse adds to the current motion instead of
 * replacing it.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import kotlin.math.max

internal class TeamAvatarPhysicsNode(
    val key: String,
    val avatarUrl: String?,
    val displayName: String,
    val glyph: String,
    val fallbackColor: Color,
    val diameter: Float,
    val radius: Float,
    initialX: Float,
    initialY: Float
) {
    var x by mutableFloatStateOf(initialX)
    var y by mutableFloatStateOf(initialY)
    var vx by mutableFloatStateOf(0f)
    var vy by mutableFloatStateOf(0f)
    var rotation by mutableFloatStateOf(0f)
    var angularVelocity by mutableFloatStateOf(0f)

    // Pushes the node sideways away from the tap offset, kicks it upward and adds spin.
    fun applyTapImpulse(tapX: Float) {
        // Clamps the tap's offset from the centre to ±radius; with radius 40, a tap at 100 gives
        // dx 40, so vx gains 480.
        val dx = (tapX - radius).coerceIn(-radius, radius)
        vx += (dx / max(radius, 1f)) * 480f
        // The upward kick is at least 520 and grows as radius × 9.2 once radius passes about 56.5.
        vy -= max(radius * 9.2f, 520f)
        angularVelocity += dx * 0.18f
    }
}
