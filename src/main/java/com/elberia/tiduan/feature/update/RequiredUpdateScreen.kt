/*
 * Renders a blocking screen for a required update: a centered card with a fixed title, the
 * prompt's message and two equal-width buttons. It holds no state; each tap goes straight to
 * onRetry or onOpenStore, so the caller decides what retrying and opening the store do.
 */
package com.elberia.tiduan.feature.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.R
import com.elberia.tiduan.core.config.MobileUpdatePrompt
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanPrimaryButton
import com.elberia.tiduan.core.design.TiduanSafeContentColumn
import com.elberia.tiduan.core.design.TiduanSecondaryButton
import com.elberia.tiduan.core.design.TiduanSemanticColor

@Composable
fun RequiredUpdateScreen(
    update: MobileUpdatePrompt,
    onOpenStore: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 24 dp padding on every side plus vertical centering keeps the card in the middle of the safe
    // content area.
    TiduanSafeContentColumn(
        modifier = modifier,
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        TiduanCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = stringResource(R.string.update_required_title),
                style = MaterialTheme.typography.headlineMedium,
                color = TiduanSemanticColor.textPrimary,
            )
            // The message is shown as the prompt gives it, not from string resources.
            Text(
                text = update.message,
                style = MaterialTheme.typography.bodyLarge,
                color = TiduanSemanticColor.textSecondary,
            )
            // Small extra gap separating the text from the button row.
            Spacer(modifier = Modifier.height(4.dp))
            // Top alignment keeps both buttons level at their top edge if one label wraps to more
            // lines than the other.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons use weight 1f, so they split the width left after the 12 dp gap
                // evenly: a 300 dp row gives each 144 dp.
                TiduanSecondaryButton(
                    text = stringResource(R.string.update_retry),
                    onClick = onRetry,
                    modifier = Modifier.weight(1f),
                )
                // The store button is only usable when the prompt carries a store link.
                TiduanPrimaryButton(
                    text = stringResource(R.string.update_open_store),
                    onClick = onOpenStore,
                    modifier = Modifier.weight(1f),
                    enabled = update.storeUrl != null,
                )
            }
        }
    }
}
