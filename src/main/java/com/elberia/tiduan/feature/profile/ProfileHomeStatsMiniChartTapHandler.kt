/*
 * Turns a tap on the stats mini chart into a selected record by finding the chart point nearest
 * the tap and writing that record's id into shared Compose state. Point positions are recomputed
 * on every tap from the current pointer-input size, so they follow layout changes.
 */
package com.elberia.tiduan.feature.profile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

import com.elberia.tiduan.core.tiduan.TiduanCompareDirection

internal class ProfileHomeStatsMiniChartTapHandler(
    private val points: List<ProfileStatsChartPoint>,
    private val buckets: List<ProfileStatsChartBucket>,
    private val minScore: Double,
    private val maxScore: Double,
    private val compareDirection: TiduanCompareDirection,
    private val selectedRecordId: MutableState<String?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { tap ->
            // Pick the chart point nearest to the tap position.
            val selected = points.minByOrNull { point ->
                val x = profileStatsChartXPositionPx(point.bucketIndex, buckets.size, size.width)
                // The y position depends on the score range and compare direction as well as the
                // height, with two fixed dp insets converted to pixels.
                val y = profileStatsChartYPositionPx(
                    point.score,
                    minScore,
                    maxScore,
                    compareDirection,
                    size.height.toFloat(),
                    34.dp.toPx(),
                    24.dp.toPx(),
                )
                val dx = x - tap.x
                val dy = y - tap.y
                // Squared distance ranks points the same as true distance without a square root,
                // e.g. dx 3 and dy 4 give 25.
                dx * dx + dy * dy
            }
            // With no points nothing is selected and the state keeps its value; on ties, the first
            // point in list order wins.
            selected?.let { selectedRecordId.value = it.record.id }
        }
    }
}
