/*
 * Draws a full-size box of circular team avatars whose positions come from a physics world that
 * tilts with device gravity and reacts to shakes and taps. Once the box is measured, the world is
 * configured with its size, the cells, the seed and a pixel size range. A frame loop then advances
 * it each frame with readings polled from a shared input object that sensor callbacks write into.
 * Hash helpers turn strings into stable size multipliers, fractions and fallback colors.
 */
package com.elberia.tiduan.feature.teams

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlin.math.roundToInt

@Composable
internal fun TeamAvatarPhysicsWall(
    avatarCells: List<TeamAvatarSummaryCell>,
    seed: String,
    modifier: Modifier = Modifier
) {
    val motionInput = rememberTeamAvatarPhysicsMotionInput()
    val density = LocalDensity.current
    // One world instance survives recomposition, and configure runs again whenever the size,
    // cells, seed or pixel sizes change.
    val world = remember { TeamAvatarPhysicsWallState() }
    val boxSize = remember { mutableStateOf<IntSize?>(null) }
    // The 44 dp and 62 dp values are converted to pixels and passed as the minimum and maximum
    // avatar sizes.
    val avatarSize = with(density) { 44.dp.toPx() }
    val largeSize = with(density) { 62.dp.toPx() }

    Box(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { size ->
                boxSize.value = size
            },
        contentAlignment = Alignment.TopStart
    ) {
        world.nodes.forEach { node ->
            TeamAvatarPhysicsWallAvatar(
                node = node,
                modifier = Modifier
                    .offset {
                        // Node x and y are centres, so half the diameter is subtracted to get the
                        // top-left corner; for example, diameter 44 at x 100 places the left edge
                        // at 78.
                        IntOffset(
                            (node.x - node.diameter / 2f).roundToInt(),
                            (node.y - node.diameter / 2f).roundToInt()
                        )
                    }
                    .size(with(density) { node.diameter.toDp() })
            )
        }
    }

    LaunchedEffect(boxSize.value, avatarCells, seed, avatarSize, largeSize) {
        // Nothing is configured until onSizeChanged has stored a size, and that change relaunches
        // this effect.
        val size = boxSize.value ?: return@LaunchedEffect
        world.configure(
            width = size.width.toFloat(),
            height = size.height.toFloat(),
            avatarCells = avatarCells,
            seed = seed,
            minAvatarSizePx = avatarSize,
            maxAvatarSizePx = largeSize
        )
    }

    LaunchedEffect(world, motionInput) {
        var lastFrameTime = 0L
        // The loop starts from the current token, so shake readings that arrived before it began
        // are not applied.
        var lastShakeToken = motionInput.shakeToken
        while (true) {
            val frameTime = withFrameNanos { it }
            // The first frame has no previous timestamp and assumes 1/60 s. Later gaps are clamped
            // to the range 1/120 s to 1/30 s, so a 100 ms stall advances the world by only about
            // 0.033 s.
            val dt = if (lastFrameTime == 0L) {
                1f / 60f
            } else {
                ((frameTime - lastFrameTime) / 1_000_000_000f).coerceIn(1f / 120f, 1f / 30f)
            }
            lastFrameTime = frameTime
            // Several linear-acceleration readings between two frames raise the token more than
            // once, but they produce a single impulse using the latest shake values.
            if (motionInput.shakeToken != lastShakeToken) {
                lastShakeToken = motionInput.shakeToken
                world.applyShakeImpulseIfNeeded(
                    shakeX = motionInput.shakeX,
                    shakeY = motionInput.shakeY,
                    shakeZ = motionInput.shakeZ
                )
            }
            world.step(
                dt = dt,
                gravityX = motionInput.gravityX,
                gravityY = motionInput.gravityY
            )
        }
    }
}

@Composable
private fun TeamAvatarPhysicsWallAvatar(
    node: TeamAvatarPhysicsNode,
    modifier: Modifier = Modifier
) {
    // A blank or whitespace-only URL counts as missing and falls back to the glyph.
    val avatarUrl = node.avatarUrl?.trim()?.takeIf { it.isNotEmpty() }
    Box(
        modifier = modifier
            .graphicsLayer {
                rotationZ = node.rotation
                // Nodes under 22 px in diameter get no shadow.
                shadowElevation = if (node.diameter < 22f) 0f else 4f
                shape = CircleShape
                clip = true
            }
            .background(node.fallbackColor, CircleShape)
            .border(2.dp, Color.White.copy(alpha = 0.76f), CircleShape)
            .pointerInput(node.key) {
                // Only the horizontal tap position, in the avatar's local pixels, reaches the
                // node.
                detectTapGestures { offset ->
                    node.applyTapImpulse(offset.x)
                }
            },
        contentAlignment = Alignment.Center
    ) {
        if (avatarUrl != null) {
            AsyncImage(
                model = avatarUrl,
                contentDescription = node.displayName,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            Text(
                text = node.glyph.ifEmpty { "人" },
                color = Color.White.copy(alpha = 0.88f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

@Composable
private fun rememberTeamAvatarPhysicsMotionInput(): TeamAvatarPhysicsMotionInput {
    val context = LocalContext.current
    val input = remember { TeamAvatarPhysicsMotionInput() }
    DisposableEffect(context, input) {
        // Without a sensor service the avatars get no sensor input, and disposal does nothing.
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        if (sensorManager == null) {
            onDispose { }
        } else {
            val gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)
            val linearSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    when (event.sensor.type) {
                        Sensor.TYPE_GRAVITY -> {
                            // Dividing by standard gravity expresses readings in g. A missing y
                            // value defaults to 1 g, a downward pull.
                            input.gravityX = (event.values.getOrNull(0) ?: 0f) / 9.806_65f
                            input.gravityY = (event.values.getOrNull(1) ?: 9.806_65f) / 9.806_65f
                        }

                        Sensor.TYPE_LINEAR_ACCELERATION -> {
                            input.shakeX = (event.values.getOrNull(0) ?: 0f) / 9.806_65f
                            input.shakeY = (event.values.getOrNull(1) ?: 0f) / 9.806_65f
                            input.shakeZ = (event.values.getOrNull(2) ?: 0f) / 9.806_65f
                            // Every linear-acceleration event bumps the token, which is how the
                            // frame loop notices a new reading.
                            input.shakeToken += 1
                        }
                    }
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
            }
            if (gravitySensor != null) {
                sensorManager.registerListener(listener, gravitySensor, SensorManager.SENSOR_DELAY_GAME)
            }
            if (linearSensor != null) {
                sensorManager.registerListener(listener, linearSensor, SensorManager.SENSOR_DELAY_GAME)
            }
            onDispose {
                // One call unregisters the listener from both sensors.
                sensorManager.unregisterListener(listener)
            }
        }
    }
    return input
}

internal fun avatarDiameterMultiplier(seed: String, key: String, index: Int): Float {
    val options = listOf(0.94f, 1.04f, 0.98f, 1.10f, 0.90f)
    // The hash picks a starting offset into the options and the index steps from there; for
    // example, offset 2 and index 0 give options[2] = 0.98, and index 1 gives 1.10.
    val offset = (stableAvatarHash("$seed-$key-size").toUInt() % options.size.toUInt()).toInt()
    return options[(index + offset) % options.size]
}

/**
 * The remainder 0 to 9999 is divided by 9999, so results span 0.0 to 1.0 inclusive.
 */
internal fun normalizedHash(value: String): Float =
    (stableAvatarHash(value).toUInt() % 10_000u).toFloat() / 9_999f

internal fun avatarFallbackColor(value: String): Color {
    val palette = listOf(
        Color(0xFFFF9500),
        Color(0xFF30B0C7),
        Color(0xFF007AFF),
        Color(0xFF34C759),
        Color(0xFFFF2D55),
        Color(0xFF5856D6)
    )
    // Converting to unsigned keeps the remainder non-negative for hashes with the sign bit set.
    return palette[(stableAvatarHash(value).toUInt() % palette.size.toUInt()).toInt()]
}

// 32-bit FNV-1a hash over the UTF-16 chars, stable across runs.
private fun stableAvatarHash(value: String): Int {
    var hash = -2_128_831_035
    value.forEach { char ->
        hash = hash xor char.code
        // Int multiplication wraps on overflow, which keeps the hash in 32 bits.
        hash *= 16_777_619
    }
    return hash
}
