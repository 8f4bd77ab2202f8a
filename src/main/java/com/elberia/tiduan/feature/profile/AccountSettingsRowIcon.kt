/*
 * Lists the three icon kinds an account settings row can carry.
 */
package com.elberia.tiduan.feature.profile

enum class AccountSettingsRowIcon {
    Account,
    Phone,
    WeChat
}
