/*
 * Plays one 420 ms shake: the value runs from 0 up to 1 over the tween.
 */
package com.elberia.tiduan.feature.auth

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun shakeAgreement(shake: Animatable<Float, AnimationVector1D>) {
    shake.snapTo(0f)
    shake.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 420,
        ),
    )
    // Snapping back to 0 leaves the shake at rest after the run.
    shake.snapTo(0f)
}
