package com.elberia.tiduan.feature.auth

/**
 * A 2D vector in pixels per second squared, as returned by LoginPhysics.sceneGravity.
 */
internal data class LoginPhysicsVector(
    val x: Float,
    val y: Float,
)
