package com.elberia.tiduan.core.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas held once, each under a fixed group key.
object ComposableSingletonsTiduanPaymentComponents {
    internal val choosePaymentChannelTitle: @Composable() (() -> Unit) = composableLambdaInstance(
        key = -1689581269,
        tracked = false,
    ) @Composable {
        // Fixed title text. It reads no state, so one instance is shared wherever the title is
        // used.
        Text(
            text = "选择支付渠道",
        )
    } as @Composable () -> Unit
    internal val choosePaymentChannelText: @Composable() (() -> Unit) = composableLambdaInstance(
        key = -1995215798,
        tracked = false,
    ) @Composable {
        // The secondary text colour sets this line apart as an explanation under the title.
        Text(
            text = "请选择本次购买使用的支付方式。",
            color = TiduanSemanticColor.textSecondary,
        )
    } as @Composable () -> Unit
    /**
     * The cancel label is laid out in a RowScope, so it fits row-based content such as a button
     * body.
     */
    // A plain composable lambda: the runtime's wrapper is a Function2 first, so a cast of it to this
    // one-receiver type fails on the arity check.
    internal val cancelButtonText: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(
            text = "取消",
        )
    }
}
