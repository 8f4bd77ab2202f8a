package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanErrorCard
import com.elberia.tiduan.core.design.TiduanLoadingCard
import com.elberia.tiduan.core.design.TiduanSemanticColor

@Composable
private fun PreviewLoadingState(modifier: Modifier = Modifier) {
    // fillMaxWidth comes after the caller's modifier, so the card fills whatever width remains
    // after padding passed in.
    TiduanLoadingCard(
        message = stringResource(R.string.team_tasks_loading),
        modifier = modifier.fillMaxWidth(),
    )
}

/**
 * The default text is read from resources during composition; callers showing a different empty
 * message pass their own string.
 */
@Composable
private fun PreviewEmptyState(
    text: String = stringResource(R.string.team_tasks_empty_active),
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = TiduanSemanticColor.textSecondary,
        )
    }
}

@Composable
private fun PreviewErrorState(
    errorMessage: String,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The retry button reuses the check-in retry label and only calls onRefresh, so reloading is
    // up to the caller.
    TiduanErrorCard(
        message = errorMessage,
        actionText = stringResource(R.string.team_check_in_retry),
        onAction = onRefresh,
        modifier = modifier.fillMaxWidth(),
    )
}

// Label on the left, value on the right; each takes half the row width.
@Composable
private fun TeamTaskInfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = TiduanSemanticColor.textSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The value may wrap to a second line before truncating, while the label stays on one
        // line, so a long label never pushes the value out of its half.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = TiduanSemanticColor.textPrimary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
