/*
 * Builds the scrolling body of the profile home screen and both of its stats pages. One LazyColumn
 * holds the header, a pinned segment bar and a HorizontalPager item. The header writes the name's
 * bottom position into trackedOffsetPx, which ProfileHomeScreen owns and uses for its top chrome.
 * The statistics page shows a card for each project with a seven-day mini chart, which needs
 * personal VIP. The records page lists records and ends with a load-more button. Both pages pick
 * an error, a spinner or an empty state in the same order. The chart places points with pure x and
 * y helpers, so positions can be computed outside the canvas.
 */
package com.elberia.tiduan.feature.profile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.elberia.tiduan.core.auth.AuthSessionView
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanEmptyState
import com.elberia.tiduan.core.design.TiduanErrorCard
import com.elberia.tiduan.core.design.TiduanSecondaryButton
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.tiduan.TiduanCompareDirection
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The scrolling body of the profile home: the header, the pinned statistics/records segment bar
// and the pager holding both pages.
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ProfileHomeRefreshContent(
    bottomContentPadding: Dp,
    listState: LazyListState,
    presentation: ProfileHomeHeaderPresentation,
    session: AuthSessionView,
    statusBarHeight: Dp,
    onOpenProfileSettings: () -> Unit,
    uiState: ProfileUiState,
    pageOffsetFraction: Float,
    onSelectStatsSegment: (ProfileStatsSegment) -> Unit,
    scope: CoroutineScope,
    pagerState: PagerState,
    onOpenStatsProject: (String, String) -> Unit,
    onOpenStatsRecord: (String) -> Unit,
    onLoadMoreStatsRecords: () -> Unit,
    onLoadStats: (Boolean) -> Unit,
    trackedOffsetPx: MutableState<Int>,
) {
    // The bottom padding is 24dp plus the caller's padding, so a 56dp bar underneath gives 80dp.
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp + bottomContentPadding),
    ) {
        item {
            // Each position report replaces trackedOffsetPx. This recomposes ProfileHomeScreen,
            // which passes the value to profileHomeChromePresentation as the name's bottom Y.
            ProfileHomeHeader(
                presentation = presentation,
                session = session,
                statusBarHeight = statusBarHeight,
                onNameBottomPositioned = { trackedOffsetPx.value = it },
                onOpenProfileSettings = onOpenProfileSettings,
            )
        }
        // stickyHeader needs the ExperimentalFoundationApi opt-in. It keeps the bar pinned at the
        // top of the list once the header has scrolled past.
        stickyHeader {
            // A click handler cannot suspend, so the pager animation is launched in the screen's
            // coroutine scope right after the new segment is reported.
            ProfileHomeStatsSegmentBar(
                pageOffsetFraction = pageOffsetFraction,
                onSegmentSelected = { segment ->
                    onSelectStatsSegment(segment)
                    scope.launch { pagerState.animateScrollToPage(profileStatsSegmentPageIndex(segment)) }
                },
            )
        }
        item {
            // Top alignment keeps a shorter page at the top of the pager instead of centring it
            // vertically.
            HorizontalPager(state = pagerState, verticalAlignment = Alignment.Top) { page ->
                when (profileHomeScreenStatsSegmentForPageIndex(page)) {
                    // Both pages get the same retry, which is a forced reload through
                    // onLoadStats(true).
                    ProfileStatsSegment.Statistics -> ProfileHomeStatsContent(
                        stats = uiState.stats,
                        onOpenStatsProject = onOpenStatsProject,
                        onRetry = { onLoadStats(true) },
                    )
                    ProfileStatsSegment.Records -> ProfileHomeRecordsContent(
                        stats = uiState.stats,
                        onOpenStatsRecord = onOpenStatsRecord,
                        onLoadMoreStatsRecords = onLoadMoreStatsRecords,
                        onRetry = { onLoadStats(true) },
                    )
                }
            }
        }
    }
}

/**
 * Two equal tabs; the indicator follows the pager's offset fraction, so it moves with a swipe.
 */
@Composable
internal fun ProfileHomeStatsSegmentBar(
    pageOffsetFraction: Float,
    onSegmentSelected: (ProfileStatsSegment) -> Unit,
) {
    // BoxWithConstraints provides maxWidth, which sets both the tab width and the indicator
    // offset.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .background(TiduanSemanticColor.surfaceLight)
            .height(44.dp),
    ) {
        // For example, a 360dp bar with two segments gives 180dp tabs.
        val tabWidth = maxWidth / ProfileStatsSegment.entries.size
        Row(modifier = Modifier.fillMaxSize()) {
            // A tab is selected when the rounded fraction equals its page index. At 0.4 Statistics
            // is bold, and at 0.6 Records is bold.
            ProfileStatsSegment.entries.forEach { segment ->
                val selected = profileStatsSegmentPageIndex(segment) == Math.round(pageOffsetFraction)
                // The width is fixed first, so fillMaxSize only stretches each tab to the bar's
                // 44dp height.
                Box(
                    modifier = Modifier
                        .width(tabWidth)
                        .fillMaxSize()
                        .clickable { onSegmentSelected(segment) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = segment.profileTitle(),
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        color = if (selected) TiduanSemanticColor.textPrimary else TiduanSemanticColor.textSecondary,
                    )
                }
            }
        }
        // The indicator moves one tab width across the swipe and is centred under the tab. With
        // 180dp tabs it starts at (180 - 24) / 2 = 78dp, is at 90 + 78 = 168dp at fraction 0.5,
        // and ends at 258dp.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .offset(x = tabWidth * pageOffsetFraction + (tabWidth - 24.dp) / 2)
                .size(width = 24.dp, height = 3.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(TiduanSemanticColor.highlight),
        )
    }
}

/**
 * This when has no else branch, so every new ProfileStatsSegment entry must get a title here or
 * the code will not compile.
 */
private fun ProfileStatsSegment.profileTitle(): String = when (this) {
    ProfileStatsSegment.Statistics -> "统计"
    ProfileStatsSegment.Records -> "记录"
}

/**
 * The statistics page: one card per recorded project with its seven-day figures and trend.
 */
@Composable
internal fun ProfileHomeStatsContent(
    stats: ProfileStatsState,
    onOpenStatsProject: (String, String) -> Unit,
    onRetry: () -> Unit,
) {
    val cards = stats.projectCards
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // At most one of error, spinner or empty state shows, and an error is checked first.
        // Existing cards are still listed below an error card.
        val failure = profileStatsLoadFailurePresentation(stats.errorMessage, hasContent = cards.isNotEmpty())
        when {
            failure != null -> TiduanErrorCard(
                message = "${failure.title}：${failure.message}",
                actionText = failure.reloadTitle,
                onAction = onRetry,
            )
            // The spinner shows only while there are no cards and stats are loading or not yet
            // loaded. A refresh with cards already present shows no spinner here.
            cards.isEmpty() && (stats.isLoading || !stats.isLoaded) -> ProfileStatsLoadingRow()
            // Reaching this branch means the stats loaded with no cards and no failure. It uses
            // the same empty presentation as the records page.
            cards.isEmpty() -> profileStatsRecordsEmptyPresentation().let {
                TiduanEmptyState(title = it.title, description = it.description)
            }
        }
        // A tap opens the project by passing its id and name.
        cards.forEach { card ->
            ProfileStatsProjectCard(
                card = card,
                hasPersonalVip = stats.hasPersonalVip,
                onClick = { onOpenStatsProject(card.project.id, card.project.name) },
            )
        }
    }
}

@Composable
private fun ProfileStatsProjectCard(
    card: ProfileStatsProjectCardPresentation,
    hasPersonalVip: Boolean,
    onClick: () -> Unit,
) {
    TiduanCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Text(card.project.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        card.selectedVariant?.let {
            Text(it.name, style = MaterialTheme.typography.bodySmall, color = TiduanSemanticColor.textSecondary)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The best score falls back to a dash. A null seven-day average drops that figure,
            // which leaves two figures in the row.
            ProfileStatsFigure("最佳成绩", card.bestRecord?.scoreText() ?: "—")
            card.sevenDayAverageText?.let { ProfileStatsFigure("近 7 天平均", it) }
            ProfileStatsFigure("近 7 天次数", card.sevenDayRecordCount.toString())
        }
        // The trend is a personal VIP benefit; without it only the unlock notice shows.
        if (hasPersonalVip) {
            ProfileHomeStatsMiniChart(card)
        } else {
            ProfileStatsLockedNotice()
        }
    }
}

@Composable
internal fun ProfileStatsFigure(label: String, value: String) {
    Column {
        Text(label, style = MaterialTheme.typography.labelSmall, color = TiduanSemanticColor.textSecondary)
        Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun ProfileStatsLockedNotice() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(Icons.Outlined.Lock, contentDescription = null, tint = TiduanSemanticColor.warning, modifier = Modifier.size(16.dp))
        Text(profileStatsUnlockNotice(), style = MaterialTheme.typography.bodySmall, color = TiduanSemanticColor.warning)
    }
}

/**
 * Seven daily buckets of the card's trend variant; a tap selects the nearest point and shows its
 * score under the chart.
 */
@Composable
private fun ProfileHomeStatsMiniChart(card: ProfileStatsProjectCardPresentation) {
    // The buckets are keyed on the card, so they are rebuilt only when new card data arrives, not
    // when a tap changes the selection.
    val dayBuckets = remember(card) { profileStatsBuckets(ProfileStatsPeriod.Day, count = 7) }
    // Each bucket's key is its start date as yyyy-MM-dd in the fixed formatter zone. Its title
    // comes from profileStatsBucketTitle.
    val buckets = dayBuckets.mapIndexed { index, bucket ->
        ProfileStatsChartBucket(ProfileStatsChartDateKeyFormatter.format(bucket.startDate), profileStatsBucketTitle(bucket, index, dayBuckets))
    }
    // The mapped points keep each bucket index, best-in-bucket flag, record, time and score.
    val points = profileStatsChartPoints(card.recentRecords, dayBuckets, card.project.compareDirection).map {
        ProfileStatsChartPoint(it.bucketIndex, it.isBucketBest, it.record, it.recordedAt, it.score)
    }
    // Returning early here draws neither the canvas nor the selection line.
    if (points.isEmpty()) {
        Text("近 7 天暂无成绩", style = MaterialTheme.typography.bodySmall, color = TiduanSemanticColor.textSecondary)
        return
    }
    // The y axis spans only the plotted scores. A single point gives a zero range and sits in the
    // middle.
    val minScore = points.minOf { it.score }
    val maxScore = points.maxOf { it.score }
    // The selection is keyed on the project id. It survives refreshed data for the same project
    // and resets for a different project.
    val selectedRecordId = remember(card.project.id) { mutableStateOf<String?>(null) }
    // The third value of each triple marks the selected record, which the canvas draws larger and
    // in a different colour.
    ProfileStatsChartCanvas(
        points = points.map { Triple(it.bucketIndex, it.score, it.record.id == selectedRecordId.value) },
        bucketTitles = buckets.map { it.title },
        minScore = minScore,
        maxScore = maxScore,
        compareDirection = card.project.compareDirection,
        bottomInset = 24.dp,
        modifier = Modifier
            .fillMaxWidth()
            .height(120.dp)
            .pointerInput(
                points,
                buckets,
                ProfileHomeStatsMiniChartTapHandler(points, buckets, minScore, maxScore, card.project.compareDirection, selectedRecordId),
            ),
    )
    // Shows the selected record's time and score. Nothing shows if no record is selected or if
    // that record is no longer among the points.
    points.firstOrNull { it.record.id == selectedRecordId.value }?.let { point ->
        Text(
            "${profileStatsCompactDateTimeText(point.record.recordedAt)}  ${point.record.scoreText()}",
            style = MaterialTheme.typography.bodySmall,
            color = TiduanSemanticColor.textSecondary,
        )
    }
}

/**
 * Draws the points of a trend (bucket index, score, selected) joined in order, with the bucket
 * titles along the bottom inset. Positions come from the same helpers the tap handlers use.
 */
@Composable
internal fun ProfileStatsChartCanvas(
    points: List<Triple<Int, Double, Boolean>>,
    bucketTitles: List<String>,
    minScore: Double,
    maxScore: Double,
    compareDirection: TiduanCompareDirection,
    bottomInset: Dp,
    modifier: Modifier = Modifier,
) {
    val lineColor = TiduanSemanticColor.highlight
    val selectedColor = TiduanSemanticColor.warning
    Box(modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Offsets are recomputed on every draw from the canvas size. The bucket count is taken
            // from the number of titles.
            val offsets = points.map { (bucketIndex, score, _) ->
                Offset(
                    profileStatsChartXPositionPx(bucketIndex, bucketTitles.size, size.width.toInt()),
                    profileStatsChartYPositionPx(
                        score,
                        minScore,
                        maxScore,
                        compareDirection,
                        size.height,
                        ProfileStatsChartTopInset.toPx(),
                        bottomInset.toPx(),
                    ),
                )
            }
            // Lines join points in list order, not in bucket order.
            offsets.zipWithNext().forEach { (from, to) -> drawLine(lineColor, from, to, strokeWidth = 2.dp.toPx()) }
            // Circles are drawn after the lines so they sit on top. A selected point has a 6dp
            // radius, and other points have 4dp.
            offsets.forEachIndexed { index, offset ->
                val selected = points[index].third
                drawCircle(if (selected) selectedColor else lineColor, radius = (if (selected) 6 else 4).dp.toPx(), center = offset)
            }
        }
        // Equal weights split the width into the same columns the x helper centres on, so each
        // title lines up with its points.
        Row(modifier = Modifier.fillMaxWidth().align(Alignment.BottomStart).height(bottomInset)) {
            bucketTitles.forEach { title ->
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall,
                    color = TiduanSemanticColor.textSecondary,
                    maxLines = 1,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Centre of the bucket's column: with 20 buckets over 400 px, bucket 0 sits at 10 px.
 */
internal fun profileStatsChartXPositionPx(bucketIndex: Int, bucketCount: Int, widthPx: Int): Float {
    // With zero or negative buckets, every point sits at the horizontal centre.
    if (bucketCount <= 0) return widthPx / 2f
    // For example, 7 buckets over 350 px give a 50 px step, so bucket 3 sits at 175 px.
    val step = widthPx.toFloat() / bucketCount
    return step * bucketIndex + step / 2f
}

/**
 * Better scores sit higher: for lower_better projects the axis is turned over. A flat range puts
 * every point in the middle of the plot area between the two insets.
 */
internal fun profileStatsChartYPositionPx(
    score: Double,
    minScore: Double,
    maxScore: Double,
    compareDirection: TiduanCompareDirection,
    heightPx: Float,
    topInsetPx: Float,
    bottomInsetPx: Float,
): Float {
    // The plot area excludes both insets and is never negative. A 360 px height with insets of 102
    // and 72 leaves 186 px.
    val plotHeight = (heightPx - topInsetPx - bottomInsetPx).coerceAtLeast(0f)
    val range = maxScore - minScore
    val fraction = if (range <= 0.0) 0.5f else ((score - minScore) / range).toFloat()
    // With a range of 10 to 20 and top inset 102, a score of 15 lands at 102 + 186 × 0.5 = 195.
    // For a lower_better project, a score of 10 lands at 102, the top.
    val betterFraction = if (compareDirection == TiduanCompareDirection.lower_better) 1f - fraction else fraction
    return topInsetPx + plotHeight * (1f - betterFraction)
}

/**
 * This space is kept above the highest point and passed to the y helper as topInsetPx.
 */
private val ProfileStatsChartTopInset = 34.dp

/**
 * The US locale and fixed zone make the date keys the same on any device setting. One instance is
 * shared by every chart.
 */
private val ProfileStatsChartDateKeyFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("Asia/Shanghai")
}

/**
 * The records page: the latest records, newest first, with a load-more button at the end.
 */
@Composable
internal fun ProfileHomeRecordsContent(
    stats: ProfileStatsState,
    onOpenStatsRecord: (String) -> Unit,
    onLoadMoreStatsRecords: () -> Unit,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The when below uses the same error, spinner and empty order as the statistics page. Rows
        // are listed below an error.
        val records = stats.latestRecords
        val failure = profileStatsLoadFailurePresentation(stats.errorMessage, hasContent = records.isNotEmpty())
        when {
            failure != null -> TiduanErrorCard(
                message = "${failure.title}：${failure.message}",
                actionText = failure.reloadTitle,
                onAction = onRetry,
            )
            records.isEmpty() && (stats.isLoading || !stats.isLoaded) -> ProfileStatsLoadingRow()
            records.isEmpty() -> profileStatsRecordsEmptyPresentation().let {
                TiduanEmptyState(title = it.title, description = it.description)
            }
        }
        // Each row is built with resolvedFilesById, which supplies the files the record refers to.
        records.forEach { record ->
            ProfileRecordRow(
                presentation = profileRecordRowPresentation(record, stats.resolvedFilesById),
                onClick = { onOpenStatsRecord(record.id) },
            )
        }
        // The button appears only when a presentation is returned. Its enabled state comes from
        // that presentation, and its spinner comes from isLoadingMore.
        profileStatsLoadMorePresentation(stats.canLoadMore, stats.isLoadingMore)?.let {
            TiduanSecondaryButton(
                text = it.title,
                onClick = onLoadMoreStatsRecords,
                modifier = Modifier.fillMaxWidth(),
                enabled = it.enabled,
                loading = stats.isLoadingMore,
            )
        }
    }
}

@Composable
internal fun ProfileRecordRow(
    presentation: ProfileRecordRowPresentation,
    onClick: () -> Unit,
) {
    TiduanCard(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        contentPadding = PaddingValues(12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 56dp tile shows its surfaceLight fill when a record has no cover media.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(TiduanSemanticColor.surfaceLight),
            ) {
                presentation.coverMedia?.let {
                    AsyncImage(
                        model = it.url,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            // The weight takes the remaining width, so the score stays at the end and a long title
            // is cut to one line.
            Column(modifier = Modifier.weight(1f)) {
                Text(presentation.title, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Medium)
                Text(presentation.recordedAtText, style = MaterialTheme.typography.bodySmall, color = TiduanSemanticColor.textSecondary)
            }
            Text(presentation.scoreText, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
internal fun ProfileStatsLoadingRow() {
    Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp, color = TiduanSemanticColor.highlight)
    }
}

/** Records of a list in the order the server returned them, for rows that open their detail. */
internal fun profileStatsRecordsNewestFirst(records: List<TiduanExerciseRecordView>): List<TiduanExerciseRecordView> =
    records.sortedByDescending { it.recordedAtDate()?.time ?: Long.MIN_VALUE }
