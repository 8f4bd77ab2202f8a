package com.elberia.tiduan.core.design

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier

// Shared composable lambdas held once, each under a fixed group key.
object ComposableSingletonsTiduanComponents {
    /**
     * Empty content that takes no parameters. One instance under a fixed key is shared by every
     * place that passes this slot.
     */
    internal val emptyTopBar: @Composable() (() -> Unit) = composableLambdaInstance(
        key = 1158085070,
        tracked = false,
    ) @Composable {
    } as @Composable () -> Unit
    internal val emptyBottomBar: @Composable() (() -> Unit) = composableLambdaInstance(
        key = 1854288606,
        tracked = false,
    ) @Composable {
    } as @Composable () -> Unit
    /**
     * Empty RowScope content. The receiver is ignored and nothing is drawn.
     */
    // A plain composable lambda: the runtime's wrapper is a Function2 first, so a cast of it to this
    // one-receiver type fails on the arity check.
    internal val emptyActions: @Composable() (RowScope.() -> Unit) = @Composable {
    }
    internal val switchThumbSpacer: @Composable() (() -> Unit) = composableLambdaInstance(
        key = 1757176328,
        tracked = false,
    ) @Composable {
        // Draws nothing but takes the size of SwitchDefaults.IconSize, so a switch keeps the same
        // footprint with or without an icon.
        Box(
            modifier = Modifier.size(SwitchDefaults.IconSize),
        )
    } as @Composable () -> Unit
}
