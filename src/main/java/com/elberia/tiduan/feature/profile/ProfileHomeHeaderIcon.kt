package com.elberia.tiduan.feature.profile

/**
 * Names the two icons a profile home header action can show.
 */
enum class ProfileHomeHeaderIcon {
    Membership,
    Settings,
}
