/*
 * Simulates circular badges and a rope-hung banner that drop into a login scene one after another,
 * moved by device gravity and shake input. create sizes the bodies from the screen width and
 * density and gives each a staggered spawn time. step must then run once per frame with the
 * frame's dt and a clock that is compared against those spawn times. Each step spawns due bodies,
 * applies at most one impulse per new shake token, moves badges and bounces them off the screen
 * edges, then swings, straightens and ties the banner to its ropes. Overlaps are resolved last.
 * The shake fields keep their values from one step to the next.
 */
package com.elberia.tiduan.feature.auth

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal class LoginPhysicsState(
    val badges: List<LoginPhysicsBadgeState>,
    val banner: LoginBannerState,
) {
    /**
     * A shake is applied only when the input's token differs from this value, so each token acts
     * at most once.
     */
    private var lastShakeToken: Int = 0
    /**
     * Clock time of the last applied shake, used to enforce the minimum interval between impulses.
     */
    private var lastShakeTime: Float = 0f

    companion object {
        fun create(
            widthPx: Float,
            heightPx: Float,
            density: Float,
            specs: List<LoginExerciseBadgeSpec>,
        ): LoginPhysicsState {
            val ropeLength = density * LoginPhysics.bannerRopeLengthDp
            val ropeTopInset = density * LoginPhysics.bannerRopeTopInsetDp
            // Base size is 19.2% of the width, clamped to 62–86 dp; for example, a width of 1080
            // at density 3 gives 207.36, which lies inside 186–258.
            val badgeSize = min(max(0.192f * widthPx, 62f * density), 86f * density)
            // Spawn times accumulate: each badge appears a seeded-random delay after the previous one.
            var spawnAt = 0.12f
            val badges = specs.mapIndexed { index, spec ->
                spawnAt += Random(index + 23).nextFloat() * 0.2f + 0.1f
                // Diameter factors cycle by index, so sizes repeat with the length of the factor
                // list.
                val diameter =
                    LoginPhysics.badgeDiameterFactors[index % LoginPhysics.badgeDiameterFactors.size] * badgeSize
                val radius = diameter / 2f
                LoginPhysicsBadgeState(
                    spec = spec,
                    radius = radius,
                    spawnAt = spawnAt,
                    initialX = (widthPx / 2f + (index % 7 - 3) * min(diameter * 0.52f, 34f))
                        .coerceIn(radius + 6f, widthPx - radius - 6f),
                    initialY = max(76f - index % 3 * 6f, radius + 8f),
                )
            }
            // Width is 65.6% of the screen, capped at 264 dp; height keeps a fixed ratio to the
            // width.
            val bannerWidth = min(0.656f * widthPx, 264f * density)
            val bannerHeight = 0.36570248f * bannerWidth
            // The banner spawns after the last badge's spawn time; with no specs that is 0.12 plus
            // the banner delay.
            return LoginPhysicsState(
                badges = badges,
                banner = LoginBannerState(
                    width = bannerWidth,
                    height = bannerHeight,
                    ropeLength = ropeLength,
                    ropeTopInset = ropeTopInset,
                    spawnAt = spawnAt + LoginPhysics.bannerSpawnDelayAfterBadges,
                    initialX = widthPx / 2f,
                    initialY = max(LoginPhysics.bannerSpawnTopInset, bannerHeight / 2f + 8f),
                ),
            )
        }

        fun step(
            state: LoginPhysicsState,
            widthPx: Float,
            heightPx: Float,
            dt: Float,
            currentTime: Float,
            motionInput: LoginMotionInput,
        ) {
            // Spawning only sets the flag and never clears it.
            state.badges.forEach { badge ->
                if (!badge.hasSpawned && currentTime >= badge.spawnAt) {
                    badge.hasSpawned = true
                }
            }

            val gravity = LoginPhysics.sceneGravity(motionInput)
            // The shake is applied before integration, so its impulse moves bodies in this same
            // frame.
            applyShakeImpulseIfNeeded(state, motionInput, currentTime)
            val spawnedBadges = state.badges.filter { it.hasSpawned }
            spawnedBadges.forEach { badge ->
                badge.vx += gravity.x * dt
                badge.vy += gravity.y * dt
                // Damping scales with dt, so the decay per second stays roughly the same at
                // different frame rates.
                badge.vx *= 1f - dt * LoginPhysics.badgeLinearDamping
                badge.vy *= 1f - dt * LoginPhysics.badgeLinearDamping
                badge.x += badge.vx * dt
                badge.y += badge.vy * dt
                resolveBadgeEdges(badge, widthPx, heightPx)
            }

            val banner = state.banner
            if (!banner.hasSpawned && currentTime >= banner.spawnAt) {
                banner.hasSpawned = true
                banner.vy = LoginPhysics.bannerSpawnVelocity
            }
            if (banner.hasSpawned) {
                // A spring toward the horizontal center, minus a velocity drag term, clamped so
                // the banner cannot snap back too hard.
                val swing = ((widthPx / 2f) - banner.x) * LoginPhysics.bannerCenteringForcePerPoint - banner.vx * LoginPhysics.bannerHorizontalDamping
                banner.vx += swing.coerceIn(-LoginPhysics.bannerStabilizationMaxHorizontalForce, LoginPhysics.bannerStabilizationMaxHorizontalForce) * dt
                banner.vx += gravity.x * dt * LoginPhysics.bannerGravityResponse
                banner.vy += gravity.y * dt * LoginPhysics.bannerGravityResponse
                banner.vx *= 1f - dt * LoginPhysics.bannerLinearDamping
                banner.vy *= 1f - dt * LoginPhysics.bannerLinearDamping
                banner.x += banner.vx * dt
                banner.y += banner.vy * dt
                banner.x = banner.x.coerceIn(banner.width / 2f, widthPx - banner.width / 2f)
                // A restoring torque pulls rotation toward zero and is clamped; sideways speed
                // then adds a small tilt of at most ±0.025.
                banner.angularVelocity += (-banner.rotation * LoginPhysics.bannerAngularDampingTorque).coerceIn(-LoginPhysics.bannerStabilizationMaxTorque, LoginPhysics.bannerStabilizationMaxTorque)
                banner.angularVelocity += (banner.vx / 2400f).coerceIn(-0.025f, 0.025f)
                // Angular velocity and rotation change per step, not scaled by dt.
                banner.angularVelocity *= 0.98f
                banner.rotation += banner.angularVelocity
                // The rope constraint runs after integration, so rope limits override this frame's
                // free motion.
                constrainBannerToRopes(banner, widthPx)
            }

            val activeBadges = state.badges.filter { it.hasSpawned }
            // Each unordered pair is checked once, so the cost grows with the square of the badge
            // count.
            for (i in activeBadges.indices) {
                for (j in i + 1 until activeBadges.size) {
                    resolveBadgeBadge(activeBadges[i], activeBadges[j])
                }
            }
            // Badge-banner contact runs after badge-badge contact, so the banner has the last say
            // on a badge's position.
            if (banner.hasSpawned) {
                activeBadges.forEach { badge ->
                    resolveBadgeBanner(badge, banner)
                }
            }
        }

        private fun applyShakeImpulseIfNeeded(
            physics: LoginPhysicsState,
            motionInput: LoginMotionInput,
            currentTime: Float,
        ) {
            // The token is consumed before the strength check, so a weak shake still uses up its
            // token.
            if (physics.lastShakeToken == motionInput.shakeToken) return
            physics.lastShakeToken = motionInput.shakeToken
            // Planar magnitude plus 0.42 × |z|; for example, x 3, y 4, z 10 gives 5 + 4.2 = 9.2.
            val intensity = hypot(motionInput.shakeX, motionInput.shakeY) +
                abs(motionInput.shakeZ) * 0.42f
            if (intensity <= LoginPhysics.shakeMinimumMagnitude || currentTime - physics.lastShakeTime <= LoginPhysics.shakeMinimumInterval) return
            physics.lastShakeTime = currentTime
            // Random scatter grows with |z|; one vx, vy pair is drawn and shared by every spawned
            // badge.
            val scatterMax = abs(motionInput.shakeZ) * 2.8f * LoginPhysics.shakeImpulseScale
            val vx = motionInput.shakeX * 6f * LoginPhysics.shakeImpulseScale + Random.nextFloatIn(-scatterMax, scatterMax)
            val vy = motionInput.shakeY * 6f * LoginPhysics.shakeImpulseScale + Random.nextFloatIn(-scatterMax, scatterMax)
            physics.badges.filter { it.hasSpawned }.forEach { badge ->
                badge.vx += vx
                badge.vy += vy
            }
            if (physics.banner.hasSpawned) {
                // The banner gets 22% of the impulse plus a spin clamped to ±0.8.
                physics.banner.vx += vx * 0.22f
                physics.banner.vy += vy * 0.22f
                physics.banner.angularVelocity += (vx / 1800f).coerceIn(-0.8f, 0.8f)
            }
        }

        // Pulls the banner back when an attachment point drifts further than the rope length from its anchor.
        private fun constrainBannerToRopes(banner: LoginBannerState, widthPx: Float) {
            for (attachment in LoginBannerRopeAttachment.entries) {
                // The anchor sits at the screen center plus the attachment's offset; the attach
                // point is 0.42 of the height above the banner's center.
                val anchorX = widthPx / 2f + attachment.ropeOffsetX(banner.width)
                val anchorY = banner.ropeTopInset
                val attachX = banner.x + attachment.ropeOffsetX(banner.width)
                val attachY = banner.y - banner.height * 0.42f
                val dx = attachX - anchorX
                val dy = attachY - anchorY
                // The floor avoids division by zero when the points coincide.
                val distance = hypot(dx, dy).coerceAtLeast(0.001f)
                if (distance <= banner.ropeLength) continue
                val stretch = distance - banner.ropeLength
                val nx = dx / distance
                val ny = dy / distance
                // Only half the stretch is corrected per attachment, and attachments are handled
                // in turn, so the pull is softened over frames.
                banner.x -= nx * stretch * 0.5f
                banner.y -= stretch * ny * 0.5f
                // Only velocity pointing away from the anchor is damped; motion toward it is kept.
                val outward = banner.vx * nx + banner.vy * ny
                if (outward > 0f) {
                    banner.vx -= nx * outward * LoginPhysics.bannerRopeVelocityDamping
                    banner.vy -= outward * ny * LoginPhysics.bannerRopeVelocityDamping
                }
            }
        }

        private fun resolveBadgeEdges(badge: LoginPhysicsBadgeState, widthPx: Float, heightPx: Float) {
            // abs forces the reflected velocity inward even if the badge was already moving
            // inward; restitution then scales it down.
            if (badge.x - badge.radius < 0f) {
                badge.x = badge.radius
                badge.vx = abs(badge.vx) * LoginPhysics.sceneRestitution
            } else if (badge.x + badge.radius > widthPx) {
                badge.x = widthPx - badge.radius
                badge.vx = -abs(badge.vx) * LoginPhysics.sceneRestitution
            }
            if (badge.y - badge.radius < 0f) {
                badge.y = badge.radius
                badge.vy = abs(badge.vy) * LoginPhysics.sceneRestitution
            } else if (badge.y + badge.radius > heightPx) {
                badge.y = heightPx - badge.radius
                badge.vy = -abs(badge.vy) * LoginPhysics.sceneRestitution
            }
        }

        /**
         * Badges are treated as equal masses, so each takes half the overlap and half the impulse.
         */
        private fun resolveBadgeBadge(first: LoginPhysicsBadgeState, second: LoginPhysicsBadgeState) {
            val dx = second.x - first.x
            val dy = second.y - first.y
            val distance = hypot(dx, dy).coerceAtLeast(0.001f)
            val minDistance = first.radius + second.radius
            if (distance >= minDistance) return
            val nx = dx / distance
            val ny = dy / distance
            val overlap = minDistance - distance
            first.x -= nx * overlap / 2f
            first.y -= ny * overlap / 2f
            second.x += nx * overlap / 2f
            second.y += ny * overlap / 2f
            val relative = (second.vx - first.vx) * nx + (second.vy - first.vy) * ny
            // Pairs already moving apart are only separated, not bounced.
            if (relative > 0f) return
            // For example, relative -100 and restitution 0.5 give an impulse of 75, so the new
            // relative speed is +50.
            val impulse = -(1f + LoginPhysics.badgeRestitution) * relative / 2f
            first.vx -= impulse * nx
            first.vy -= impulse * ny
            second.vx += impulse * nx
            second.vy += impulse * ny
        }

        /**
         * Contact uses the banner's upright rectangle; its rotation is ignored.
         */
        private fun resolveBadgeBanner(badge: LoginPhysicsBadgeState, banner: LoginBannerState) {
            val halfW = banner.width / 2f
            val halfH = banner.height / 2f
            val closestX = badge.x.coerceIn(banner.x - halfW, banner.x + halfW)
            val closestY = badge.y.coerceIn(banner.y - halfH, banner.y + halfH)
            val dx = badge.x - closestX
            val dy = badge.y - closestY
            val distance = hypot(dx, dy).coerceAtLeast(0.001f)
            // If the badge's center is inside the rectangle, dx and dy are 0, so the normal is
            // zero and nothing is pushed.
            if (distance >= badge.radius) return
            val nx = dx / distance
            val ny = dy / distance
            val overlap = badge.radius - distance
            // The whole overlap moves the badge; the banner's position is not changed.
            badge.x += nx * overlap
            badge.y += ny * overlap
            val relative = badge.vx * nx + badge.vy * ny
            if (relative < 0f) {
                val impulse = -(1f + LoginPhysics.badgeRestitution) * relative
                badge.vx += impulse * nx
                badge.vy += impulse * ny
                // The banner gets a small share of the badge's velocity and a spin whose size
                // depends only on nx, not on impact speed.
                banner.vx += relative * nx * 0.08f
                banner.angularVelocity += nx * 0.18f
            }
        }
    }
}
