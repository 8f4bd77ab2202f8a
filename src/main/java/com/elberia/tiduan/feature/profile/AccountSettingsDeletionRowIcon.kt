/*
 * Declares the one icon choice for the account-deletion row.
 */
package com.elberia.tiduan.feature.profile

enum class AccountSettingsDeletionRowIcon {
    DeleteAccount
}
