package com.elberia.tiduan.feature.profile

/**
 * The links list may be empty; no field here is nullable.
 */
data class AboutSettingsPresentation(
    val links: List<AboutSettingsLinkPresentation>,
    val title: String,
    val versionText: String,
    val copyrightText: String,
)
