/*
 * Pairs the account-deletion row's icon with its title text.
 */
package com.elberia.tiduan.feature.profile

data class AccountSettingsDeletionRowPresentation(
    val icon: AccountSettingsDeletionRowIcon,
    val title: String,
)
