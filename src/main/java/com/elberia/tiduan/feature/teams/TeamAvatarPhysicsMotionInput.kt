/*
 * Holds Compose state for motion input: a gravity direction, three shake components and an integer
 * counter, each observable by readers.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

internal class TeamAvatarPhysicsMotionInput {
    var gravityX by mutableFloatStateOf(0f)
    /**
     * Gravity starts as (0, 1), pointing straight along positive Y.
     */
    var gravityY by mutableFloatStateOf(1f)
    var shakeX by mutableFloatStateOf(0f)
    var shakeY by mutableFloatStateOf(0f)
    var shakeZ by mutableFloatStateOf(0f)
    /**
     * Kept as separate state, so a change to it is seen even when the shake values repeat.
     */
    var shakeToken by mutableIntStateOf(0)
}
