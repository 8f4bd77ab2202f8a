package com.elberia.tiduan.feature.profile

import androidx.compose.ui.graphics.Color

/**
 * Describes one metadata pill: its icon, the color tinting it, and its text.
 */
internal data class ProfileHomeMetadataPillPresentation(
    val icon: ProfileHomeMetadataIcon,
    val iconTint: Color,
    val text: String,
)
