/*
 * Simulates team avatars as circles that fall, bounce and push each other inside a rectangle, kept
 * in a Compose snapshot list so the UI can read them. configure sets the bounds and spawns nodes,
 * so it must run before step or applyShakeImpulseIfNeeded can do anything. Each step turns the
 * gravity reading into acceleration, integrates and damps velocity, bounces each node off the
 * walls, then separates overlapping pairs and clamps everything back inside. A shake adds the same
 * velocity kick to every node.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.runtime.mutableStateListOf
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.pow

internal class TeamAvatarPhysicsWallState {
    /**
     * Filled by respawn in the same order as the avatar cells, and mutated in place by every
     * physics method.
     */
    val nodes = mutableStateListOf<TeamAvatarPhysicsNode>()

    private var width = 0f
    private var height = 0f
    private var contentKey = ""

    fun configure(
        width: Float,
        height: Float,
        avatarCells: List<TeamAvatarSummaryCell>,
        seed: String,
        minAvatarSizePx: Float,
        maxAvatarSizePx: Float
    ) {
        this.width = width
        this.height = height
        // Changing the seed or the order or set of cell keys, or having no nodes yet, respawns
        // every node. Otherwise positions are kept and only clamped to the new bounds.
        val nextContentKey = "$seed-${avatarCells.joinToString("|") { it.key }}"
        if (nextContentKey != contentKey || nodes.isEmpty()) {
            contentKey = nextContentKey
            respawn(avatarCells, seed, minAvatarSizePx, maxAvatarSizePx)
        } else {
            clampNodesInsideBounds()
        }
    }

    /**
     * Does nothing until configure has given positive bounds and at least one node.
     */
    fun step(dt: Float, gravityX: Float, gravityY: Float) {
        if (width <= 0f || height <= 0f || nodes.isEmpty()) return

        val magnitude = hypot(gravityX, gravityY)
        // Below the dead zone the device counts as flat, with no sideways pull and a constant
        // downward 520. For example, gravity (0.5, 0) has magnitude 0.5, so the x acceleration is
        // -490 and the y acceleration is 0; x is negated but y is not.
        val inertialGravityX = if (magnitude >= FlatGravityDeadZone) {
            -gravityX * GravityScale
        } else {
            0f
        }
        val inertialGravityY = if (magnitude >= FlatGravityDeadZone) {
            gravityY * GravityScale
        } else {
            DefaultGravityY
        }
        // Raising the per-second factor to dt keeps damping independent of frame rate: at dt =
        // 1/60 velocity is multiplied by about 0.9765 per frame, which compounds to 0.24 over one
        // second.
        val linearDamping = LinearDampingPerSecond.pow(dt)
        nodes.forEach { node ->
            node.vx = (node.vx + inertialGravityX * dt) * linearDamping
            node.vy = (node.vy + inertialGravityY * dt) * linearDamping
            node.x += node.vx * dt
            node.y += node.vy * dt
            node.rotation += node.angularVelocity * dt
            node.angularVelocity *= AngularDampingPerSecond.pow(dt)
            collideWithBounds(node)
        }
        // Pairs are resolved only after every node has moved and hit the walls.
        resolveAvatarCollisions()
    }

    fun applyShakeImpulseIfNeeded(shakeX: Float, shakeY: Float, shakeZ: Float) {
        val lateralShake = hypot(shakeX, shakeY)
        // Vertical shake counts at 0.42 weight. For example, (1, 1, 0) gives 1.414, which passes
        // the 1.35 threshold, so every node gains vx 500 and vy -360.
        val shakeMagnitude = lateralShake + abs(shakeZ) * 0.42f
        if (shakeMagnitude <= 1.35f) return
        val impulseX = shakeX * 500f + abs(shakeZ) * 220f
        // The y impulse is never positive, whatever the sign of shakeY.
        val impulseY = -(abs(shakeY) * 360f + abs(shakeZ) * 220f)
        nodes.forEach { node ->
            node.vx += impulseX
            node.vy += impulseY
        }
    }

    private fun respawn(
        avatarCells: List<TeamAvatarSummaryCell>,
        seed: String,
        minAvatarSizePx: Float,
        maxAvatarSizePx: Float
    ) {
        nodes.clear()
        if (width <= 0f || height <= 0f || avatarCells.isEmpty()) return
        // The base size is 16% of the width clamped to the given range; for example, a width of
        // 1000 gives 160 before clamping.
        val baseSize = (width * 0.16f).coerceIn(minAvatarSizePx, maxAvatarSizePx)
        avatarCells.forEachIndexed { index, cell ->
            val multiplier = avatarDiameterMultiplier(seed, cell.key, index)
            val diameter = baseSize * multiplier
            // The collision radius is 2 px smaller than half the drawn diameter, with a floor of
            // 1.
            val radius = (diameter / 2f - 2f).coerceAtLeast(1f)
            // The hashes depend only on the seed and key, so the same seed puts a cell back at the
            // same start.
            val randomX = normalizedHash("$seed-${cell.key}-x")
            val randomY = normalizedHash("$seed-${cell.key}-y")
            val startX = radius + randomX * (width - radius * 2f).coerceAtLeast(1f)
            // Starting heights stay near the top: hash times 8 plus 10% of the diameter per index
            // mod 3, for example 32 extra at index 2 with diameter 160, capped to the free height.
            val startY = radius +
                (randomY * 8f + (index % 3) * diameter * 0.10f).coerceAtMost((height - radius * 2f).coerceAtLeast(0f))

            nodes += TeamAvatarPhysicsNode(
                key = cell.key,
                avatarUrl = cell.avatarUrl,
                displayName = cell.displayName,
                glyph = cell.glyph,
                fallbackColor = avatarFallbackColor(cell.key),
                diameter = diameter,
                radius = radius,
                initialX = startX,
                initialY = startY
            )
        }
    }

    private fun clampNodesInsideBounds() {
        nodes.forEach { node ->
            node.x = node.x.coerceIn(node.radius, (width - node.radius).coerceAtLeast(node.radius))
            node.y = node.y.coerceIn(node.radius, (height - node.radius).coerceAtLeast(node.radius))
        }
    }

    private fun collideWithBounds(node: TeamAvatarPhysicsNode) {
        // A wall flips the velocity component to point inward and keeps 62% of it.
        if (node.x < node.radius) {
            node.x = node.radius
            node.vx = abs(node.vx) * EdgeRestitution
        } else if (node.x > width - node.radius) {
            node.x = width - node.radius
            node.vx = -abs(node.vx) * EdgeRestitution
        }
        if (node.y < node.radius) {
            node.y = node.radius
            node.vy = abs(node.vy) * EdgeRestitution
        } else if (node.y > height - node.radius) {
            node.y = height - node.radius
            node.vy = -abs(node.vy) * EdgeRestitution
        }
    }

    private fun resolveAvatarCollisions() {
        for (leftIndex in 0 until nodes.lastIndex) {
            for (rightIndex in leftIndex + 1..nodes.lastIndex) {
                val left = nodes[leftIndex]
                val right = nodes[rightIndex]
                val dx = right.x - left.x
                val dy = right.y - left.y
                // The 0.01 floor prevents division by zero when two centres coincide.
                val distance = hypot(dx, dy).coerceAtLeast(0.01f)
                val minDistance = left.radius + right.radius
                if (distance >= minDistance) continue

                val normalX = dx / distance
                val normalY = dy / distance
                val overlap = minDistance - distance
                // Each node in the pair moves half the overlap along the normal.
                left.x -= normalX * overlap / 2f
                left.y -= normalY * overlap / 2f
                right.x += normalX * overlap / 2f
                right.y += normalY * overlap / 2f

                val relativeVelocity = (right.vx - left.vx) * normalX + (right.vy - left.vy) * normalY
                // Pairs already moving apart get positional correction only.
                if (relativeVelocity > 0f) continue
                // This is an equal-mass impulse. For example, a relative velocity of -100 gives 88
                // per node, and each node is also spun 5.28 in opposite directions.
                val impulse = -(1f + AvatarRestitution) * relativeVelocity / 2f
                left.vx -= normalX * impulse
                left.vy -= normalY * impulse
                right.vx += normalX * impulse
                right.vy += normalY * impulse
                left.angularVelocity -= impulse * 0.06f
                right.angularVelocity += impulse * 0.06f
            }
        }
        // Pushing pairs apart can move nodes past a wall, so bounds are clamped again.
        clampNodesInsideBounds()
    }

    private companion object {
        const val GravityScale = 980f
        const val DefaultGravityY = 520f
        const val FlatGravityDeadZone = 0.025f
        const val AvatarRestitution = 0.76f
        const val EdgeRestitution = 0.62f
        const val LinearDampingPerSecond = 0.24f
        const val AngularDampingPerSecond = 0.66f
    }
}
