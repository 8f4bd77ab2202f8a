/*
 * Holds the latest device gravity and shake readings as Compose state. The defaults (0, 1, 0) make
 * LoginPhysics.sceneGravity return (0, 760), which is plain downward gravity.
 */
package com.elberia.tiduan.feature.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

internal class LoginMotionInput {
    var gravityX by mutableFloatStateOf(0f)
    var gravityY by mutableFloatStateOf(1f)
    var gravityZ by mutableFloatStateOf(0f)
    var shakeX by mutableFloatStateOf(0f)
    var shakeY by mutableFloatStateOf(0f)
    var shakeZ by mutableFloatStateOf(0f)
    var shakeToken by mutableIntStateOf(0)
}
