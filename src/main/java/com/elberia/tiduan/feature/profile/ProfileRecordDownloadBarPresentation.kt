/*
 * Download bar state: its buttons, plus optional error text and settings-action title.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordDownloadBarPresentation(
    val buttons: List<ProfileRecordDownloadBarButtonPresentation>,
    val errorMessage: String?,
    val errorSettingsActionTitle: String?
)
