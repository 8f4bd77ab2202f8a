/*
 * Lays out the profile home screen as one scrolling list: a header, then a segment bar that stays
 * pinned while scrolling, then the stats pager content. The caller owns all state and callbacks.
 * The header writes page changes into a shared MutableState. Choosing a segment both notifies the
 * caller and moves the shared PagerState, so the bar and the pager show the same segment.
 */
package com.elberia.tiduan.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.core.auth.AuthSessionView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Accessors for the remembered page index state of the home screen.
private fun currentPageIndex(state: MutableState<Int>): Int = state.value

private fun setPageIndex(state: MutableState<Int>, index: Int) {
    state.value = index
}

/**
 * Only draws: every state object and callback comes from the caller, and the remember keys below
 * rebuild a lambda only when a value it captures changes.
 */
@Composable
private fun BoxScope.ProfileHomeContent(
    contentBottomInset: Dp,
    listState: LazyListState,
    presentation: ProfileHomeHeaderPresentation,
    view: AuthSessionView,
    headerHeight: Dp,
    onHeaderAction: () -> Unit,
    uiState: ProfileUiState,
    segmentBarHeight: Dp,
    onSegmentSelected: (ProfileStatsSegment) -> Unit,
    scope: CoroutineScope,
    pagerState: PagerState,
    onStatsTabChange: (ProfileStatsSegment, com.elberia.tiduan.domain.model.StatisticsPeriod) -> Unit,
    onStatsItemClick: (String) -> Unit,
    onStatsRetry: () -> Unit,
    onStatsExpandedChange: (Boolean) -> Unit,
    pageIndex: MutableState<Int>,
) {
    // Adds a fixed 24.dp gap to the caller's inset so the last row clears it; for example, an
    // inset of 16.dp gives 40.dp of bottom padding.
    val bottomPadding = 24.dp + contentBottomInset
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = bottomPadding),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        item {
            ProfileHomeHeader(
                presentation = presentation,
                view = view,
                headerHeight = headerHeight,
                onPageIndexChange = remember { { index: Int -> setPageIndex(pageIndex, index) } },
                onHeaderAction = onHeaderAction,
            )
        }
        // The sticky header keeps the segment bar pinned at the top once the header item scrolls
        // out of view.
        stickyHeader {
            ProfileHomeStatsSegmentBar(
                selectedSegment = uiState.stats.selectedSegment,
                segmentBarHeight = segmentBarHeight,
                onSegmentSelected = remember(onSegmentSelected, scope, pagerState) {
                    { segment: ProfileStatsSegment ->
                        onSegmentSelected(segment)
                        // scrollToPage is a suspend call, so it runs in scope; the pager jumps to
                        // the page without animation, after the caller has been told about the new
                        // segment.
                        scope.launch { pagerState.scrollToPage(profileStatsSegmentPageIndex(segment)) }
                    }
                },
            )
        }
        item {
            ProfileHomeStatsContent(
                stats = uiState.stats,
                pagerState = pagerState,
                onStatsTabChange = onStatsTabChange,
                onStatsItemClick = onStatsItemClick,
                onStatsRetry = onStatsRetry,
                onStatsExpandedChange = remember(onStatsExpandedChange) {
                    { expanded: Boolean -> onStatsExpandedChange(expanded) }
                },
            )
        }
    }
}
