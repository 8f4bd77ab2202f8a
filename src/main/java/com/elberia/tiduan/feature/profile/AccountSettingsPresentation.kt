/*
 * Groups the account screen title and its list of account rows with a separate deletion row.
 */
package com.elberia.tiduan.feature.profile

data class AccountSettingsPresentation(
    val accountRows: List<AccountSettingsRowPresentation>,
    val deletionRow: AccountSettingsDeletionRowPresentation,
    val title: String,
)
