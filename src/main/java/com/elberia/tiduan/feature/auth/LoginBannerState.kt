/*
 * Holds a hanging login banner's fixed size and rope geometry, plus position, velocity and
 * rotation kept as Compose state, so UI reading them recomposes whenever a physics step writes
 * them.
 */
package com.elberia.tiduan.feature.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class LoginBannerState(
    val width: Float,
    val height: Float,
    val ropeLength: Float,
    val ropeTopInset: Float,
    val spawnAt: Float,
    initialX: Float,
    initialY: Float,
) {
    var x by mutableFloatStateOf(initialX)
    var y by mutableFloatStateOf(initialY)
    /**
     * Both velocities start from LoginPhysics.bannerSpawnVelocity, which is 0.
     */
    var vx by mutableFloatStateOf(LoginPhysics.bannerSpawnVelocity)
    var vy by mutableFloatStateOf(LoginPhysics.bannerSpawnVelocity)
    var rotation by mutableFloatStateOf(-10f)
    var angularVelocity by mutableFloatStateOf(0f)
    var hasSpawned by mutableStateOf(false)
}
