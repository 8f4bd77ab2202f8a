/*
 * Keeps fixed composable content lambdas in object fields so that the camera components can reuse
 * one instance instead of building new content on each recomposition. The lambdas with no receiver
 * draw a single icon. The RowScope lambdas lay out row content, such as a button label.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cameraswitch
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Collections
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elberia.tiduan.core.design.TiduanSemanticColor

// Shared composable lambdas used by the recording camera components.
internal object `ComposableSingletons$TiduanRecordingCameraComponentsKt` {
    /**
     * The described icons are tinted with the inverse text color, so they need a contrasting
     * background behind them.
     */
    internal val `lambda$_1139462568`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Cameraswitch,
            "\u5207\u6362\u955c\u5934",
            tint = TiduanSemanticColor.textInverse
        )
    }

    /**
     * A null description leaves the label to the Text; the 18 dp icon and 6 dp gap put the text 24
     * dp after the icon's start.
     */
    internal val `lambda$1535569496`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Check, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("\u5b8c\u6210")
    }

    /**
     * Same tint and described-icon pattern, with a close icon.
     */
    internal val `lambda$_195214466`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Close,
            "\u5173\u95ed",
            tint = TiduanSemanticColor.textInverse
        )
    }

    /**
     * Same pattern again, with a collections icon.
     */
    internal val `lambda$_213288735`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Collections,
            "\u4ece\u76f8\u518c\u9009\u62e9",
            tint = TiduanSemanticColor.textInverse
        )
    }

    /**
     * Check icon with no description, default size and default tint.
     */
    internal val `lambda$_62778459`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Check, null)
    }

    /**
     * Row content with a label only and no icon.
     */
    internal val `lambda$_752645189`: @Composable RowScope.() -> Unit = {
        Text("\u5f00\u542f\u6743\u9650")
    }

    /**
     * Same icon, gap and label layout as the check row, with a refresh icon.
     */
    internal val `lambda$_805493767`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Refresh, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("\u91cd\u6765")
    }
}
