/*
 * Holds the tuning constants for the login screen's badge and banner simulation. It also turns the
 * device tilt from LoginMotionInput into a scene gravity vector, strengthening it sharply as
 * gravityY nears zero.
 */
package com.elberia.tiduan.feature.auth

import kotlin.math.exp

internal object LoginPhysics {
    const val maximumBadgeCount = 26
    const val gravity = 760f
    const val reverseTiltMaxGravityMultiplier = 5f
    const val reverseTiltExponent = 4.2f
    const val flatGravityDeadZone = 0.025f
    const val sceneRestitution = 0.66f
    const val shakeImpulseScale = 120f
    const val shakeMinimumMagnitude = 1.35f
    const val shakeMinimumInterval = 0.5f

    val badgeDiameterFactors = floatArrayOf(0.92f, 1.02f, 0.98f, 1.08f, 0.94f)
    const val badgeLinearDamping = 0.28f
    const val badgeRestitution = 0.82f
    const val badgeTapImpulsePerDiameter = 1.7f

    const val bannerRopeLengthDp = 120f
    const val bannerRopeTopInsetDp = 8f
    const val bannerSpawnTopInset = 76f
    const val bannerSpawnVelocity = 0f
    const val bannerSpawnDelayAfterBadges = 0.35f
    const val bannerGravityResponse = 0.72f
    const val bannerRopeVelocityDamping = 0.46f
    const val bannerAngularDampingTorque = 0.018f
    const val bannerHorizontalDamping = 0.55f
    const val bannerCenteringForcePerPoint = 0.1f
    const val bannerStabilizationMaxHorizontalForce = 42f
    const val bannerStabilizationMaxTorque = 0.9f
    const val bannerLinearDamping = 0.3f

    fun sceneGravity(motionInput: LoginMotionInput): LoginPhysicsVector {
        // Only the X and Y readings count. For example, (0.01, 0.01) gives about 0.014, which is
        // under the 0.025 dead zone.
        val tiltMagnitude =
            kotlin.math.hypot(motionInput.gravityX.toDouble(), motionInput.gravityY.toDouble()).toFloat()
        // Device lying flat: fall back to straight-down gravity.
        if (tiltMagnitude < flatGravityDeadZone) {
            return LoginPhysicsVector(x = 0f, y = gravity)
        }

        // Worked example: gravityY 0.5 gives a multiplier of about 1.44 and a scale of about 1092,
        // so y ≈ 546. gravityY 1 gives a multiplier of exactly 1 and y = 760.
        val gravityScale = gravity * reverseTiltGravityMultiplier(motionInput.gravityY)
        return LoginPhysicsVector(
            x = motionInput.gravityX * gravityScale,
            y = motionInput.gravityY * gravityScale,
        )
    }

    // Falls off exponentially from reverseTiltMaxGravityMultiplier near zero gravityY to 1 at full gravityY.
    private fun reverseTiltGravityMultiplier(gravityY: Float): Float {
        val reverseTiltRatio = gravityY.coerceIn(0f, 1f)
        // Zero or negative gravityY skips the boost entirely and returns the plain multiplier 1.
        if (reverseTiltRatio <= 0f) return 1f

        val initialRateFactor = exp(-reverseTiltExponent)
        // Subtracting exp(-4.2) and dividing by (1 - exp(-4.2)) scales the curve so it is 1 at
        // ratio 0 and exactly 0 at ratio 1.
        val normalizedSpike =
            (exp(-reverseTiltExponent * reverseTiltRatio) - initialRateFactor) / (1f - initialRateFactor)
        return 1f + (reverseTiltMaxGravityMultiplier - 1f) * normalizedSpike
    }
}
