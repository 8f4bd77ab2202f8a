/*
 * Enumerates what tapping each main profile settings row triggers, sign-out included.
 */
package com.elberia.tiduan.feature.profile

enum class ProfileSettingsMainRowAction {
    Profile,
    Account,
    Cache,
    About,
    SignOut
}
