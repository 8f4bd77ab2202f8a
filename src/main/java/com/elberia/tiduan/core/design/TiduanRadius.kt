/*
 * A single corner radius token of 18 dp for large rounded shapes.
 */
package com.elberia.tiduan.core.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object TiduanRadius {
    val large: Dp = 18.dp
}
