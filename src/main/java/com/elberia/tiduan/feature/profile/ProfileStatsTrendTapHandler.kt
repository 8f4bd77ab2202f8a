/*
 * Selects the trend chart point nearest each tap. For every point it computes a pixel position
 * from the point's bucket index and score, picks the smallest squared distance to the tap, and
 * writes that point's record id into the shared mutable state.
 */
package com.elberia.tiduan.feature.profile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp

internal class ProfileStatsTrendTapHandler(
    private val points: List<ProfileStatsChartPointPresentation>,
    private val buckets: List<ProfileStatsBucket>,
    private val minScore: Double,
    private val maxScore: Double,
    private val detail: ProfileStatsDetailPresentation,
    private val selectedRecordIdState: MutableState<String?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = { offset ->
                // Select the chart point closest to the tap position.
                val nearest = points.minByOrNull { point ->
                    val x = profileStatsChartXPositionPx(point.bucketIndex, buckets.size, size.width)
                    // The 34dp and 28dp values are converted to pixels at the current density
                    // before the y-position helper uses them.
                    val y = profileStatsChartYPositionPx(
                        point.score,
                        minScore,
                        maxScore,
                        detail.project.compareDirection,
                        size.height.toFloat(),
                        Dp(34f).toPx(),
                        Dp(28f).toPx()
                    )
                    val dx = x - offset.x
                    val dy = y - offset.y
                    // Squared distance ranks points without a square root; for example, dx 3 and
                    // dy 4 give 25.
                    dx * dx + dy * dy
                }
                if (nearest != null) {
                    selectedRecordIdState.value = nearest.record.id
                }
            }
        )
    }
}
