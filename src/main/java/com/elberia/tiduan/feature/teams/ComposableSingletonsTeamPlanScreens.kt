/*
 * Provides shared composable lambdas for the plan screens: a delete error title, an edit icon, and
 * cancel and delete labels. Each is a top-level value created once, and its text is read from
 * string resources whenever it composes.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanSemanticColor

internal val deleteErrorTitle: @Composable () -> Unit = @Composable
  {
    Text(text = stringResource(R.string.team_plans_delete_error_title))
  }

/**
 * Unlike checkIcon, this icon has a localized description, so screen readers announce it.
 */
internal val editIcon: @Composable () -> Unit = @Composable
  {
    Icon(
      imageVector = Icons.Outlined.Edit,
      contentDescription = stringResource(R.string.team_plans_edit),
      tint = TiduanSemanticColor.highlight,
    )
  }

internal val planCancelButtonText: @Composable RowScope.() -> Unit =
  @Composable {
    Text(text = stringResource(R.string.team_info_cancel))
  }

/**
 * Renders the same centered, full-width label as deleteText.
 */
internal val deleteButtonText: @Composable () -> Unit = @Composable
  {
    Text(
      text = stringResource(R.string.team_plans_delete),
      modifier = Modifier.fillMaxWidth(),
      textAlign = TextAlign.Center,
    )
  }
