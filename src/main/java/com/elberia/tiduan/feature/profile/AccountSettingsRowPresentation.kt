package com.elberia.tiduan.feature.profile

/** Presentation model for one account row in the settings page. */
data class AccountSettingsRowPresentation(
    val actionTitle: String?,
    val icon: AccountSettingsRowIcon,
    val id: String,
    val source: ProfileAccountRow,
    val subtitle: String,
    val title: String
)
