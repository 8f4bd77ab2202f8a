/*
 * Holds reusable composable lambdas for the plan form: cancel and retry button labels, a remark
 * label, a check icon and a centered delete label. Each is a top-level value created once and
 * shared, and its text is read from string resources whenever it composes.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanSemanticColor

internal val cancelButtonText: @Composable RowScope.() -> Unit = @Composable
  {
    Text(text = stringResource(R.string.team_info_cancel))
  }

internal val remarkLabel: @Composable () -> Unit = @Composable
  {
    Text(text = stringResource(R.string.team_check_in_form_remark_label))
  }

/**
 * A null contentDescription makes accessibility services treat the icon as decorative.
 */
internal val checkIcon: @Composable () -> Unit = @Composable
  {
    Icon(
      imageVector = Icons.Outlined.Check,
      contentDescription = null,
      tint = TiduanSemanticColor.highlight,
    )
  }

internal val retryButtonText:
    @Composable RowScope.() -> Unit =
  @Composable {
    Text(text = stringResource(R.string.team_check_in_retry))
  }

internal val cancelButtonText2:
    @Composable RowScope.() -> Unit =
  @Composable {
    Text(text = stringResource(R.string.team_info_cancel))
  }

/**
 * Filling the width with centered alignment centers the label across its whole slot, not just its
 * text width.
 */
internal val deleteText: @Composable () -> Unit = @Composable
  {
    Text(
      text = stringResource(R.string.team_plans_delete),
      modifier = Modifier.fillMaxWidth(),
      textAlign = TextAlign.Center,
    )
  }
