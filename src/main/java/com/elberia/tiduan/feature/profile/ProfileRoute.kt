/*
 * Gives each of eleven constants its own distinct kebab-case route string.
 */
package com.elberia.tiduan.feature.profile

/**
 * Match strings against route, not name: RecordDetail.name is "RecordDetail" but its route is
 * "record-detail".
 */
enum class ProfileRoute(val route: String) {
    ProfileHome("profile-home"),
    StatsDetail("stats-detail"),
    RecordDetail("record-detail"),
    RecordEdit("record-edit"),
    Settings("settings"),
    ProfileSettings("profile-settings"),
    AccountSettings("account-settings"),
    Cache("cache"),
    About("about"),
    AccountDeletion("account-deletion"),
    PersonalMembership("personal-membership"),
}
