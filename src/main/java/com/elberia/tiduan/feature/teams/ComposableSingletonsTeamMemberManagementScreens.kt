/*
 * Keeps one shared composable that draws the localized remove label in the semantic error color.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanSemanticColor

/**
 * The RowScope receiver matches a Material 3 button's content slot.
 */
internal val removeButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.team_member_management_remove),
      color = TiduanSemanticColor.error,
    )
  }
