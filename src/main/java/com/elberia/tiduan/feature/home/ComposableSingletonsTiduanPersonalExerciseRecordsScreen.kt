/*
 * Supplies fixed composable content for the exercise records screen, held once in a singleton
 * object: a refresh icon, a label for a button row, a text slot and a delete icon. Each icon
 * passes its string as the content description that accessibility services read.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.elberia.tiduan.core.design.TiduanSemanticColor

public object `ComposableSingletons$TiduanPersonalExerciseRecordsScreenKt` {
  internal val refreshRecordsIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Refresh, "\u5237\u65b0\u8bb0\u5f55")
  }

  internal val gotItButtonText: @Composable RowScope.() -> Unit = {
    Text("\u77e5\u9053\u4e86")
  }

  internal val operationFailedTitle: @Composable () -> Unit = {
    Text("\u64cd\u4f5c\u5931\u8d25")
  }

  /**
   * Tinted with TiduanSemanticColor.Error. The refresh icon keeps the default tint.
   */
  internal val deleteRecordIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Delete, "\u5220\u9664\u8bb0\u5f55", tint = TiduanSemanticColor.error)
  }
}
