/*
 * Renders one exercise project's statistics page from ProfileUiState and sends every user choice
 * back through callbacks. When no project detail is selected, the page shows only an empty state.
 * Otherwise it shows, in order: variant pills, period pills, a trend card, the best-record card
 * and the record list. The trend card shows either the locked notice with a membership button or
 * the chart, and it shows the summary row in both cases. The chart keeps one piece of local state,
 * the tapped record id, and shares that state with its tap handler; the handler updates the
 * highlighted point and the detail row under the chart.
 */
package com.elberia.tiduan.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanEmptyState
import com.elberia.tiduan.core.design.TiduanPrimaryButton
import com.elberia.tiduan.core.design.TiduanSelectablePill
import com.elberia.tiduan.core.design.TiduanSemanticColor

/**
 * The `when` has no else branch, so adding a ProfileStatsPeriod entry will not compile until the
 * entry gets a label here.
 */
private fun ProfileStatsPeriod.profileTitle(): String = when (this) {
    ProfileStatsPeriod.Day -> "日"
    ProfileStatsPeriod.Week -> "周"
    ProfileStatsPeriod.Month -> "月"
}

/**
 * One project's statistics: variant and period choice, the trend (a personal VIP benefit), the
 * period summary and the project's records.
 */
@Composable
internal fun ProfileStatsDetailScreen(
    uiState: ProfileUiState,
    onBack: () -> Unit,
    onOpenMembership: () -> Unit,
    onSelectPeriod: (ProfileStatsPeriod) -> Unit,
    onSelectVariant: (String) -> Unit,
    onOpenRecord: (String) -> Unit,
) {
    val detail = uiState.stats.selectedProjectDetail
    // The title falls back to fixed text when no project detail is selected.
    SimpleTopPage(title = detail?.project?.name ?: "成绩统计", onBack = onBack) {
        if (detail == null) {
            profileStatsRecordsEmptyPresentation().let { TiduanEmptyState(title = it.title, description = it.description) }
            // Returning from the SimpleTopPage content lambda ends the page after the empty state,
            // so none of the sections below read the null detail.
            return@SimpleTopPage
        }
        // A project with one variant gets no variant row. Selection compares ids, so when
        // selectedVariant is null no pill appears selected.
        if (detail.project.variants.size > 1) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                detail.project.variants.forEach { variant ->
                    TiduanSelectablePill(
                        text = variant.name,
                        selected = variant.id == detail.selectedVariant?.id,
                        onClick = { onSelectVariant(variant.id) },
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Pills follow the enum's declaration order: Day, Week, Month.
            ProfileStatsPeriod.entries.forEach { period ->
                TiduanSelectablePill(
                    text = period.profileTitle(),
                    selected = period == detail.period,
                    onClick = { onSelectPeriod(period) },
                )
            }
        }
        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            Text("成绩趋势", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // The lock replaces only the chart; the summary computed below is shown whether or not
            // the trend is locked.
            if (detail.isTrendLocked) {
                ProfileStatsLockedNotice()
                TiduanPrimaryButton(text = "开通个人 VIP", onClick = onOpenMembership, modifier = Modifier.fillMaxWidth())
            } else {
                ProfileStatsTrendChart(detail, onOpenRecord)
            }
            val summary = profileStatsTrendSummaryPresentation(detail)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Each summary text is optional; a null text renders nothing, so the row can be
                // empty.
                summary.bestText?.let { Text(it) }
                summary.averageText?.let { Text(it) }
                summary.emptyText?.let { Text(it, color = TiduanSemanticColor.textSecondary) }
            }
        }
        detail.bestRecord?.let { best ->
            TiduanCard(modifier = Modifier.fillMaxWidth()) {
                ProfileStatsFigure("历史最佳", best.scoreText())
                Text(profileStatsDateTimeText(best.recordedAt), style = MaterialTheme.typography.bodySmall, color = TiduanSemanticColor.textSecondary)
            }
        }
        Text("全部记录", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // The empty state is added to the page, and the loop below then draws nothing for an empty
        // list.
        if (detail.records.isEmpty()) {
            profileStatsRecordsEmptyPresentation().let { TiduanEmptyState(title = it.title, description = it.description) }
        }
        // Display order comes from profileStatsRecordsNewestFirst, not from the order stored in
        // detail.records.
        profileStatsRecordsNewestFirst(detail.records).forEach { record ->
            ProfileRecordRow(
                presentation = profileRecordRowPresentation(record, uiState.stats.resolvedFilesById),
                onClick = { onOpenRecord(record.id) },
            )
        }
    }
}

@Composable
private fun ProfileStatsTrendChart(
    detail: ProfileStatsDetailPresentation,
    onOpenRecord: (String) -> Unit,
) {
    // Points come from the records placed into the period buckets. The project's compare direction
    // is passed in as well.
    val points = profileStatsChartPoints(detail.records, detail.buckets, detail.project.compareDirection)
    // With no points there is no canvas, no selection state and no tap handling, only the
    // placeholder text.
    if (points.isEmpty()) {
        Text("暂无趋势数据", style = MaterialTheme.typography.bodySmall, color = TiduanSemanticColor.textSecondary)
        return
    }
    // The same minimum and maximum go to both the canvas and the tap handler.
    val minScore = points.minOf { it.score }
    val maxScore = points.maxOf { it.score }
    // The state is keyed by project id and period, so switching either one starts with no selected
    // point. Changing the variant does not reset the selection.
    val selectedRecordId = remember(detail.project.id, detail.period) { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each point is passed as Triple(bucket index, score, whether it is the selected record).
        ProfileStatsChartCanvas(
            points = points.map { Triple(it.bucketIndex, it.score, it.record.id == selectedRecordId.value) },
            bucketTitles = detail.buckets.mapIndexed { index, bucket -> profileStatsBucketTitle(bucket, index, detail.buckets) },
            minScore = minScore,
            maxScore = maxScore,
            compareDirection = detail.project.compareDirection,
            bottomInset = 28.dp,
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
                .pointerInput(
                    points,
                    detail.buckets,
                    ProfileStatsTrendTapHandler(points, detail.buckets, minScore, maxScore, detail, selectedRecordId),
                ),
        )
        // The detail row appears only while the selected id matches a current point; an id with no
        // matching point shows nothing.
        points.firstOrNull { it.record.id == selectedRecordId.value }?.let { point ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(
                    "${profileStatsCompactDateTimeText(point.record.recordedAt)}  ${point.record.scoreText()}",
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = { onOpenRecord(point.record.id) }) { Text("查看记录") }
            }
        }
    }
}
