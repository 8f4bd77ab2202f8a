/*
 * Holds one badge's spec, size and spawn time, plus its position, velocity, rotation and haptic
 * timestamp as Compose state, so that rendering follows each physics update.
 */
package com.elberia.tiduan.feature.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class LoginPhysicsBadgeState(
    val spec: LoginExerciseBadgeSpec,
    val radius: Float,
    val spawnAt: Float,
    initialX: Float,
    initialY: Float,
) {
    var x by mutableFloatStateOf(initialX)
    var y by mutableFloatStateOf(initialY)
    var vx by mutableFloatStateOf(0f)
    var vy by mutableFloatStateOf(0f)
    var rotation by mutableFloatStateOf(0f)
    var hasSpawned by mutableStateOf(false)
    var lastHapticAt by mutableFloatStateOf(-10f)
}
