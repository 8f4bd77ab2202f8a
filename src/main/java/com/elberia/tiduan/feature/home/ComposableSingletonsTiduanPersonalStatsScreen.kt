/*
 * Provides fixed composable content for the personal stats screen, held once in a singleton
 * object. It has a refresh icon for a button slot and two LazyItemScope lambdas that run as items
 * of a lazy list: a section heading and an empty-state block.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.elberia.tiduan.core.design.TiduanEmptyState
import com.elberia.tiduan.core.design.TiduanSemanticColor

public object `ComposableSingletons$TiduanPersonalStatsScreenKt` {
  internal val `lambda$258252665`: @Composable () -> Unit = {
    Icon(Icons.Outlined.Refresh, "\u5237\u65b0\u7edf\u8ba1")
  }

  /**
   * The color comes from TiduanSemanticColor, while size and weight come from the current
   * MaterialTheme titleMedium style.
   */
  internal val `lambda$_581587017`: @Composable LazyItemScope.() -> Unit = {
    Text(
      "\u76f8\u5173\u8bb0\u5f55",
      color = TiduanSemanticColor.textPrimary,
      style = MaterialTheme.typography.titleMedium,
    )
  }

  internal val `lambda$92603733`: @Composable LazyItemScope.() -> Unit = {
    TiduanEmptyState(
      title = "\u6682\u65e0\u6210\u7ee9",
      description = "\u5f53\u524d\u5468\u671f\u6ca1\u6709\u6210\u7ee9\u8bb0\u5f55\u3002",
    )
  }
}
