/*
 * Holds composable lambdas for the exercise recording screen as fields of one object, so each is
 * built once and reused on every recomposition. None of them takes parameters or reads state, and
 * the text they show is fixed.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text

public object `ComposableSingletons$TiduanPersonalExerciseRecordingScreenKt` {
  internal val submitFailedCloseButtonText: @Composable RowScope.() -> Unit = {
    Text("\u5173\u95ed")
  }

  internal val submitFailedTitle: @Composable () -> Unit = {
    Text("\u63d0\u4ea4\u5931\u8d25")
  }

  /**
   * Shows the same text as the first RowScope lambda, but it is a separate instance.
   */
  internal val mediaUnavailableCloseButtonText: @Composable RowScope.() -> Unit = {
    Text("\u5173\u95ed")
  }

  internal val mediaUnavailableTitle: @Composable () -> Unit = {
    Text("\u5a92\u4f53\u4e0d\u53ef\u7528")
  }

  // Empty slot content
  internal val emptyTopBar: @Composable () -> Unit = {
  }

  // Empty slot content
  internal val emptyBottomBar: @Composable () -> Unit = {
  }
}
