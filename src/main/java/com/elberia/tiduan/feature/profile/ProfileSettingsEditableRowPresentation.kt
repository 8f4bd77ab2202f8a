/*
 * Immutable model of one editable profile row, tying a saveable field to its display and current
 * value.
 */
package com.elberia.tiduan.feature.profile

data class ProfileSettingsEditableRowPresentation(
    val field: ProfileSavingField,
    val icon: ProfileSettingsEditableRowIcon,
    val iosSystemImageName: String,
    val presentation: ProfileSettingsEditPresentation,
    val title: String,
    val value: String?
)
