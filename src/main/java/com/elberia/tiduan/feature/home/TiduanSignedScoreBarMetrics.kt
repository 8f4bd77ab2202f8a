/*
 * Holds one chart bar's vertical offset, height and corner shape.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.foundation.shape.RoundedCornerShape

internal data class TiduanSignedScoreBarMetrics(
    val bottomOffset: Double,
    val height: Double,
    val shape: RoundedCornerShape
)
