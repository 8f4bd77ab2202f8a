/*
 * Bundles one header action with its accessibility label and icon.
 */
package com.elberia.tiduan.feature.profile

internal data class ProfileHomeHeaderActionPresentation(
    val accessibilityLabel: String,
    val action: ProfileHomeHeaderAction,
    val icon: ProfileHomeHeaderIcon,
)
