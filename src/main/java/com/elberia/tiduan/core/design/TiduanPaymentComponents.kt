package com.elberia.tiduan.core.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The outcome of a purchase: an error in the error colour, or a status with an optional line
 * under it (such as the order number).
 */
@Composable
fun TiduanPaymentResultCard(
    message: String,
    isError: Boolean,
    supportingText: String? = null,
) {
    TiduanCard(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = message,
            style = MaterialTheme.typography.bodyMedium,
            color = if (isError) TiduanSemanticColor.error else TiduanSemanticColor.textPrimary,
        )
        supportingText?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                color = TiduanSemanticColor.textSecondary,
            )
        }
    }
}

/**
 * Lets the user pick the payment channel; WeChat Pay is the one channel. While a purchase runs the
 * channel button shows a spinner and takes no taps.
 */
@Composable
fun TiduanPaymentChannelDialog(
    isPurchasing: Boolean,
    onDismiss: () -> Unit,
    onWeChatPay: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsTiduanPaymentComponents.choosePaymentChannelTitle,
        text = ComposableSingletonsTiduanPaymentComponents.choosePaymentChannelText,
        confirmButton = {
            Button(
                onClick = onWeChatPay,
                enabled = !isPurchasing,
                colors = ButtonDefaults.buttonColors(
                    containerColor = TiduanPalette.weChatGreen,
                    contentColor = TiduanSemanticColor.textInverse,
                ),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (isPurchasing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = TiduanSemanticColor.textInverse,
                        )
                    }
                    Text(text = "微信支付")
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                content = ComposableSingletonsTiduanPaymentComponents.cancelButtonText,
            )
        },
    )
}
