/*
 * Builds the profile home screen from a UI state, drawing a pull-to-refresh stats body with a
 * collapsing top chrome laid over it. Scroll position from the body's list state, plus an offset
 * the body writes back into shared state, decides how the chrome looks on each recomposition. A
 * pager and the state's selected segment are kept in step in both directions. Stats are requested
 * once on entry and again on every pull.
 */
package com.elberia.tiduan.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.core.design.TiduanSemanticColor

// Lays out the pull-to-refresh stats body under the top chrome and keeps
// the stats pager in sync with the selected segment.
@Composable
internal fun ProfileHomeScreen(
    uiState: ProfileUiState,
    onLoadStats: (Boolean) -> Unit,
    onLoadMoreStatsRecords: () -> Unit,
    onOpenStatsProject: (String, String) -> Unit,
    onOpenStatsRecord: (String) -> Unit,
    onOpenMembership: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenProfileSettings: () -> Unit,
    onSelectStatsSegment: (ProfileStatsSegment) -> Unit,
    bottomContentPadding: Dp = 0.dp
) {
    // With no session, nothing is composed and none of the effects below run, so stats are not
    // requested either.
    val session = uiState.session ?: return
    val presentation = profileHomeHeaderPresentation(session)
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    
    // Converts the status bar's top inset from pixels to dp so it can be added to the fixed bar
    // height.
    val statusBarHeight = with(density) {
        WindowInsets.statusBars.getTop(density).toDp()
    }
    val topBarHeight = 44.dp
    // For example, a 24dp status bar plus the 44dp bar gives 68dp of expanded top padding.
    val expandedTopPadding = statusBarHeight + topBarHeight
    val expandedDistancePx = with(density) { 260.dp.roundToPx() }
    val expandedTopPaddingPx = with(density) { expandedTopPadding.roundToPx() }
    val collapsedTopPaddingPx = with(density) { 18.dp.roundToPx() }
    
    // Starts at Int.MAX_VALUE until the body reports a position.
    val trackedOffsetPx = remember { mutableStateOf(Int.MAX_VALUE) }
    
    // Opens on the page of the currently selected segment and has one page for each segment entry.
    val pagerState = rememberPagerState(
        initialPage = profileStatsSegmentPageIndex(uiState.stats.selectedSegment),
        pageCount = { ProfileStatsSegment.entries.size }
    )
    
    // Clamped to 0..1, so the value only tracks movement between the first two pages; page 0
    // dragged 40% gives 0.4, and any later page gives 1.
    val pageOffsetFraction = (pagerState.currentPage.toFloat() + pagerState.currentPageOffsetFraction).coerceIn(0f, 1f)
    
    // Recomputed from the current scroll position and the offset the body last reported, so the
    // chrome changes as the list scrolls.
    val chromePresentation = profileHomeChromePresentation(
        listState.firstVisibleItemIndex,
        listState.firstVisibleItemScrollOffset,
        expandedDistancePx,
        trackedOffsetPx.value,
        expandedTopPaddingPx,
        collapsedTopPaddingPx
    )
    
    // Keyed on Unit, so this runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        onLoadStats(true)
    }
    
    // When the segment changes in state, the pager animates to its page; the inequality check
    // stops a change that came from the pager from scrolling it again.
    LaunchedEffect(uiState.stats.selectedSegment) {
        val targetPage = profileStatsSegmentPageIndex(uiState.stats.selectedSegment)
        if (pagerState.currentPage != targetPage) {
            pagerState.animateScrollToPage(targetPage)
        }
    }
    
    // When the user settles on another page, its segment is reported back; comparing with the
    // current segment keeps the two effects from triggering each other in a loop.
    LaunchedEffect(pagerState.currentPage) {
        val targetSegment = profileHomeScreenStatsSegmentForPageIndex(pagerState.currentPage)
        if (targetSegment != uiState.stats.selectedSegment) {
            onSelectStatsSegment(targetSegment)
        }
    }
    
    Box(modifier = Modifier.fillMaxSize()) {
        // The refresh indicator follows the stats loading flag instead of local state.
        PullToRefreshBox(
            isRefreshing = uiState.stats.isLoading,
            onRefresh = { onLoadStats(true) },
            modifier = Modifier
                .fillMaxSize()
                .background(TiduanSemanticColor.surfaceLight)
        ) {
            // The shared tracked offset is passed down so the body can report its position, which
            // feeds the chrome calculation above.
            ProfileHomeRefreshContent(
                bottomContentPadding = bottomContentPadding,
                listState = listState,
                presentation = presentation,
                session = session,
                statusBarHeight = statusBarHeight,
                onOpenProfileSettings = onOpenProfileSettings,
                uiState = uiState,
                pageOffsetFraction = pageOffsetFraction,
                onSelectStatsSegment = onSelectStatsSegment,
                scope = scope,
                pagerState = pagerState,
                onOpenStatsProject = onOpenStatsProject,
                onOpenStatsRecord = onOpenStatsRecord,
                onLoadMoreStatsRecords = onLoadMoreStatsRecords,
                onLoadStats = onLoadStats,
                trackedOffsetPx = trackedOffsetPx
            )
        }
        
        // Placed after the refresh box inside the Box, so it is drawn over the scrolling body and
        // pinned to the top.
        ProfileHomeTopChrome(
            chrome = chromePresentation,
            presentation = presentation,
            session = session,
            statusBarHeight = statusBarHeight,
            contentHeight = topBarHeight,
            onOpenMembership = onOpenMembership,
            onOpenSettings = onOpenSettings,
            onOpenProfileSettings = onOpenProfileSettings,
            modifier = Modifier.align(Alignment.TopCenter)
        )
    }
}
