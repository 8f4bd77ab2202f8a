/*
 * Turns list scroll state and measured layout positions into the profile header's background
 * opacity and mini avatar state, and maps the stats segments to and from pager page indices.
 */
package com.elberia.tiduan.feature.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// Derives how far the profile header has collapsed and how far the mini avatar has animated in,
// snapping the collapse fraction to 0 or 1 when it is within the settle threshold of either end.
fun profileHomeChromePresentation(
    firstVisibleItemIndex: Int,
    firstVisibleItemScrollOffset: Int,
    headerHeightPx: Int,
    profileNameBottomYPx: Int,
    navigationBarBottomYPx: Int,
    miniAvatarAnimationDistancePx: Int,
): ProfileHomeChromePresentation {
    // Once the first item has scrolled away, the header counts as fully collapsed and offsets are
    // ignored.
    if (firstVisibleItemIndex > 0) {
        return ProfileHomeChromePresentation(
            backgroundAlpha = 1f,
            miniAvatarProgress = 1f,
            miniAvatarVisible = true,
        )
    }
    // With a 1000 px header the span is 620 px, so an offset of 310 gives 0.5.
    val rawReduction = firstVisibleItemScrollOffset.coerceAtLeast(0) / (headerHeightPx * HeaderReductionScrollSpanFraction)
    val normalizedReduction = rawReduction.coerceIn(0f, 1f)
    // Nav bar bottom 120 and name bottom 80 with distance 80 give 0.5; a name below the bar clamps
    // to 0, hiding the avatar.
    val avatarAnimationProgress = ((navigationBarBottomYPx - profileNameBottomYPx).toFloat() / miniAvatarAnimationDistancePx)
        .coerceIn(0f, 1f)
    return ProfileHomeChromePresentation(
        backgroundAlpha = when {
            // Values within 0.01 of either end snap to it, so tiny scrolls leave no faint
            // background.
            normalizedReduction <= HeaderReductionSettleThreshold -> 0f
            normalizedReduction >= 1f - HeaderReductionSettleThreshold -> 1f
            else -> normalizedReduction
        },
        miniAvatarProgress = avatarAnimationProgress,
        miniAvatarVisible = avatarAnimationProgress > 0f,
    )
}

private fun State<ProfileUiState>.readUiState(): ProfileUiState = value

private fun State<NavBackStackEntry?>.readBackStackEntry(): NavBackStackEntry? = value

private var MutableState<String>.stringValue: String
    get() = value
    set(value) {
        this.value = value
    }

// Share of the header height over which scrolling collapses the header.
private const val HeaderReductionScrollSpanFraction = 0.62f

private const val HeaderReductionSettleThreshold = 0.01f


fun profileStatsSegmentPageIndex(segment: ProfileStatsSegment): Int = when (segment) {
    ProfileStatsSegment.Statistics -> 0
    ProfileStatsSegment.Records -> 1
}

/**
 * Indices of 0 or less give Statistics, any higher index gives Records.
 */
fun profileHomeScreenStatsSegmentForPageIndex(index: Int): ProfileStatsSegment = when {
    index <= 0 -> ProfileStatsSegment.Statistics
    else -> ProfileStatsSegment.Records
}
