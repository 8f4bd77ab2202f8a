/*
 * Maps signed scores to bar geometry inside a chart of fixed height, where the baseline sits at a
 * given height from the bottom. barMetrics scales a score linearly between lowerBound and
 * lowerBound plus span, then draws the bar from the baseline to that point.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.ui.unit.dp
import kotlin.math.abs

internal data class TiduanSignedScoreChartMetrics(
    val baselineFromBottom: Double,
    private val chartHeight: Double,
    private val lowerBound: Double,
    private val span: Double
) {
    fun barMetrics(score: Double): TiduanSignedScoreBarMetrics {
        // With lowerBound -10, span 30 and chartHeight 120 the baseline for 0 is 40; a score of 5
        // maps to 60, giving height 20 at offset 40, and -10 maps to 0, giving height 40 at offset
        // 0.
        val scoreFromBottom = ((score - lowerBound) / span) * chartHeight
        // A 4-unit minimum keeps scores at the baseline visible.
        val height = abs(scoreFromBottom - baselineFromBottom)
            .coerceAtLeast(4.0)
            .coerceAtMost(chartHeight)
        // Clamping keeps the whole bar inside the chart.
        val bottomOffset = minOf(scoreFromBottom, baselineFromBottom)
            .coerceIn(0.0, chartHeight - height)
        // Negative bars hang below the baseline, so their bottom corners are rounded; other bars
        // round their top corners.
        val radius = if (score < 0.0) {
            androidx.compose.foundation.shape.RoundedCornerShape(
                topStart = 0.dp,
                topEnd = 0.dp,
                bottomStart = 6.dp,
                bottomEnd = 6.dp
            )
        } else {
            androidx.compose.foundation.shape.RoundedCornerShape(
                topStart = 6.dp,
                topEnd = 6.dp,
                bottomStart = 0.dp,
                bottomEnd = 0.dp
            )
        }
        return TiduanSignedScoreBarMetrics(
            height = height,
            bottomOffset = bottomOffset,
            shape = radius
        )
    }
}
