/*
 * Icon identifiers for main settings rows, named in parallel with the row actions.
 */
package com.elberia.tiduan.feature.profile

enum class ProfileSettingsRowIcon {
    Profile,
    Account,
    Cache,
    About,
    SignOut
}
