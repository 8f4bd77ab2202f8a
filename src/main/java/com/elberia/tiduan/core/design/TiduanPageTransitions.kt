/*
 * Picks and builds horizontal slide transitions from a change in integer depth: comparing the old
 * and new depth gives Forward, Pop or None. Forward slides the incoming page in from the right
 * while the old page stays still. Pop slides the leaving page out to the right over the page
 * beneath it. Equal depths switch with no motion. The same slides are offered as navigation enter
 * and exit hooks, and through a composable that animates between surfaces that expose a depth.
 */
package com.elberia.tiduan.core.design

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry

/**
 * Both slides use this value, so the entry and pop animations always last the same time.
 */
const val TiduanReturnPageTransitionDurationMillis = 180

/**
 * Only the sign of the difference matters, so 1 to 3 gives Forward, 3 to 1 gives Pop and 2 to 2
 * gives None.
 */
fun tiduanReturnPageTransitionDirection(
    initialDepth: Int,
    targetDepth: Int,
): TiduanReturnPageTransitionDirection {
    return when {
        targetDepth > initialDepth -> TiduanReturnPageTransitionDirection.Forward
        targetDepth < initialDepth -> TiduanReturnPageTransitionDirection.Pop
        else -> TiduanReturnPageTransitionDirection.None
    }
}

fun tiduanReturnPageEnterTransition(): EnterTransition {
    // The offset lambda gets the full content width, so the page starts one whole width to the
    // right of its resting place.
    return slideInHorizontally(
        animationSpec = tween(
            durationMillis = TiduanReturnPageTransitionDurationMillis,
            easing = FastOutSlowInEasing,
        ),
        initialOffsetX = { it },
    )
}

fun tiduanReturnPagePopExitTransition(): ExitTransition {
    // The page ends one full width to the right, mirroring the enter slide.
    return slideOutHorizontally(
        animationSpec = tween(
            durationMillis = TiduanReturnPageTransitionDurationMillis,
            easing = FastOutSlowInEasing,
        ),
        targetOffsetX = { it },
    )
}

fun AnimatedContentTransitionScope<NavBackStackEntry>.tiduanReturnPageNavEnterTransition(): EnterTransition {
    return tiduanReturnPageEnterTransition()
}

/**
 * There is no exit animation here, so the covered page stays still while the new page slides over
 * it.
 */
fun AnimatedContentTransitionScope<NavBackStackEntry>.tiduanReturnPageNavExitTransition(): ExitTransition {
    return ExitTransition.None
}

fun AnimatedContentTransitionScope<NavBackStackEntry>.tiduanReturnPageNavPopEnterTransition(): EnterTransition {
    return EnterTransition.None
}

fun AnimatedContentTransitionScope<NavBackStackEntry>.tiduanReturnPageNavPopExitTransition(): ExitTransition {
    return tiduanReturnPagePopExitTransition()
}

@Composable
fun <T : TiduanReturnPageSurface> TiduanReturnPageAnimatedContent(
    surface: T,
    modifier: Modifier = Modifier,
    contentKey: (T) -> Any = { it },
    content: @Composable AnimatedContentScope.(T) -> Unit,
) {
    // Direction follows the depth change between the shown surface and the new one.
    val transitionSpec: AnimatedContentTransitionScope<T>.() -> ContentTransform = remember(surface) {
        {
            // initialState is the surface being left, while the target depth comes from the
            // captured surface. remember(surface) rebuilds this lambda whenever the surface
            // changes, so the captured depth stays current.
            tiduanReturnPageContentTransform(
                initialDepth = initialState.depth,
                targetDepth = surface.depth,
            )
        }
    }
    AnimatedContent(
        targetState = surface,
        modifier = modifier,
        transitionSpec = transitionSpec,
        label = "TiduanReturnPageAnimatedContent",
        contentKey = contentKey,
        content = content,
    )
}

fun tiduanReturnPageContentTransform(
    initialDepth: Int,
    targetDepth: Int,
): ContentTransform {
    return when (tiduanReturnPageTransitionDirection(initialDepth, targetDepth)) {
        TiduanReturnPageTransitionDirection.Forward -> {
            tiduanReturnPageEnterTransition().togetherWith(ExitTransition.None)
        }
        TiduanReturnPageTransitionDirection.Pop -> {
            EnterTransition.None.togetherWith(tiduanReturnPagePopExitTransition())
        }
        TiduanReturnPageTransitionDirection.None -> {
            EnterTransition.None.togetherWith(ExitTransition.None)
        }
    }
}
