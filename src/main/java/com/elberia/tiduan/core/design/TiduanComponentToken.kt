/*
 * Fixed sizes, colors and corner radii for shared components, grouped by component; some values
 * are derived from others, so changing one also moves the values built on it.
 */
package com.elberia.tiduan.core.design

import androidx.compose.ui.unit.dp

object TiduanComponentToken {
    object GlobalNavigationBar {
        val height = 56.dp
        /**
         * Scroll content is inset by exactly the bar height, so a new height shifts the inset with
         * it.
         */
        val scrollContentInset = height
    }

    object TopNavigationBar {
        val height = 44.dp
        val sideSlotWidth = 56.dp
        val iconButtonSize = 44.dp
        val iconSize = 28.dp
    }

    object PrimaryButton {
        val background = TiduanPalette.black
        val foreground = TiduanPalette.brandGreen
        val height = 52.dp
        val cornerRadius = TiduanRadius.large
        val horizontalPadding = 24.dp
        val verticalPadding = 12.dp
    }

    object SecondaryButton {
        val background = TiduanPalette.brandLightGreen
        val foreground = TiduanPalette.black
        /**
         * Tied to the primary height, so both buttons stay 52 dp tall together.
         */
        val height = PrimaryButton.height
        val cornerRadius = TiduanRadius.large
    }

    object GroupedActionButton {
        val height = 58.dp
        val cornerRadius = TiduanRadius.large
    }

    object RecordingTimer {
        val background = TiduanPalette.orange
        val foreground = TiduanPalette.white
        val height = 42.dp
        val minimumWidth = 88.dp
        val horizontalPadding = 14.dp
        val dotSize = 8.dp
        /**
         * Half the 42 dp height, which rounds the timer's ends into a pill.
         */
        val cornerRadius = 21.dp
    }
}
