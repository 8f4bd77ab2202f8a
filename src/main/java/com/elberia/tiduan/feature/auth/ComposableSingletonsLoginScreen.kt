/*
 * Holds the login screen's fixed composable slots, chiefly a badge layer driven by a small physics
 * simulation. The layer builds a simulation sized to its box constraints and screen density, and a
 * frame-clock coroutine advances it on every display frame. The layer then reads the same state to
 * draw banner ropes on a Canvas and to place each spawned badge and the banner card by offset. A
 * change in size or density rebuilds the state and resets both frame clocks, so the first frame
 * afterwards only records time.
 */
package com.elberia.tiduan.feature.auth

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.elberia.tiduan.core.design.TiduanSemanticColor

import kotlin.math.roundToInt

internal object ComposableSingletonsLoginScreen {
    internal val badgeLayerContent: @Composable BoxWithConstraintsScope.() -> Unit =
        @Composable {
            val width = constraints.maxWidth.toFloat()
            val height = constraints.maxHeight.toFloat()
            val density = LocalDensity.current
            val input = rememberLoginMotionInput()
            // Computed once and capped at LoginPhysics.maximumBadgeCount, so any bundled icons
            // beyond that cap are dropped.
            val specs = remember { LoginExerciseBadgeSpec.bundledIconSpecs().take(LoginPhysics.maximumBadgeCount) }
            // Keyed on size and density, so a resize or rotation discards the old simulation and
            // builds one that fits the new bounds.
            val state = remember(width, height, density.density) {
                LoginPhysicsState.create(width, height, density.density, specs)
            }
            // Zero means no frame has been seen yet; keying on size resets these clocks together
            // with the rebuilt state.
            var lastFrameNanos by remember(width, height) { mutableLongStateOf(0L) }
            var startFrameNanos by remember(width, height) { mutableLongStateOf(0L) }

            // Restarts whenever the state or size changes; leaving composition cancels the effect,
            // which ends the otherwise endless loop.
            LaunchedEffect(state, width, height) {
                while (true) {
                    withFrameNanos { frameNanos ->
                        if (lastFrameNanos == 0L) {
                            // The first frame only seeds both clocks and skips stepping, so dt is
                            // never measured from zero.
                            startFrameNanos = frameNanos
                            lastFrameNanos = frameNanos
                            return@withFrameNanos
                        }
                        // Converts nanoseconds to seconds and caps the step at 1/30 s. For
                        // example, a 100 ms stall advances the simulation by only about 0.033 s,
                        // so badges don't leap after a pause.
                        val dt = ((frameNanos - lastFrameNanos) / 1_000_000_000f)
                            .coerceIn(0f, 1f / 30f)
                        lastFrameNanos = frameNanos
                        // Counted from the first observed frame, not from when the effect
                        // launched.
                        val elapsed = (frameNanos - startFrameNanos) / 1_000_000_000f
                        // Mutates state in place; the Canvas and the offset lambdas below read the
                        // updated fields.
                        LoginPhysicsState.step(state, width, height, dt, elapsed, input)
                    }
                }
            }

            Canvas(modifier = Modifier.fillMaxSize()) {
                val banner = state.banner
                // Each rope runs from the top center, shifted by its attachment offset, to a point
                // 0.42 of the banner height above the banner's center.
                if (banner.hasSpawned) {
                    LoginBannerRopeAttachment.entries
                        .forEach { attachment ->
                            drawLine(
                                color = TiduanSemanticColor.textPrimary.copy(alpha = 0.42f),
                                start = Offset(
                                    x = width / 2f + attachment.ropeOffsetX(banner.width),
                                    y = banner.ropeTopInset,
                                ),
                                end = Offset(
                                    x = banner.x + attachment.ropeOffsetX(banner.width),
                                    y = banner.y - banner.height * 0.42f,
                                ),
                                strokeWidth = 2.4.dp.toPx(),
                                cap = StrokeCap.Round,
                            )
                        }
                }
            }

            // Unspawned badges are skipped, so badges appear only as the simulation spawns them.
            state.badges.forEach { badge ->
                if (!badge.hasSpawned) return@forEach
                LoginPhysicsBadge(
                    badge = badge,
                    modifier = Modifier
                        .offset {
                            // Badge x and y are centers, so subtracting the radius gives the
                            // top-left corner. The offset lambda reads position at layout time,
                            // each frame.
                            IntOffset(
                                x = (badge.x - badge.radius).roundToInt(),
                                y = (badge.y - badge.radius).roundToInt(),
                            )
                        }
                        .size(with(density) { (badge.radius * 2f).toDp() }),
                )
            }

            if (state.banner.hasSpawned) {
                LoginBannerCard(
                    banner = state.banner,
                    modifier = Modifier
                        .offset {
                            // Banner x and y are also centers; half the width and half the height
                            // are subtracted to place the card.
                            IntOffset(
                                x = (state.banner.x - state.banner.width / 2f).roundToInt(),
                                y = (state.banner.y - state.banner.height / 2f).roundToInt(),
                            )
                        }
                        .width(with(density) { state.banner.width.toDp() })
                        .height(with(density) { state.banner.height.toDp() }),
                )
            }
        }

    /**
     * Supplies the close button's label text.
     */
    internal val closeButtonText: @Composable RowScope.() -> Unit =
        @Composable {
            Text("关闭")
        }
}
