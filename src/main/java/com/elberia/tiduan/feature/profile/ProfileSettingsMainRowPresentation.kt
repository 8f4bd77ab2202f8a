/*
 * Main settings row model; rows are enabled and non-destructive unless a caller overrides them.
 */
package com.elberia.tiduan.feature.profile

data class ProfileSettingsMainRowPresentation(
    val action: ProfileSettingsMainRowAction,
    val destructive: Boolean = false,
    val enabled: Boolean = true,
    val icon: ProfileSettingsRowIcon,
    val title: String
)
