/*
 * One download bar button: its action, icon and title, plus its enabled and primary flags.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordDownloadBarButtonPresentation(
    val action: ProfileRecordDownloadAction,
    val enabled: Boolean,
    val icon: ProfileRecordDownloadButtonIconPresentation,
    val primary: Boolean,
    val title: String
)
