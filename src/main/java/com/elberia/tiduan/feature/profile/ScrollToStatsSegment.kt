/*
 * Animates a pager to the page for a stats segment, so it must run inside a coroutine.
 */
package com.elberia.tiduan.feature.profile

import androidx.compose.foundation.pager.PagerState

/**
 * The segment is mapped to a page index by profileStatsSegmentPageIndex, and the call suspends
 * until the pager's scroll animation finishes or is cancelled.
 */
suspend fun scrollToStatsSegment(pagerState: PagerState, segment: ProfileStatsSegment) {
    pagerState.animateScrollToPage(profileStatsSegmentPageIndex(segment))
}
