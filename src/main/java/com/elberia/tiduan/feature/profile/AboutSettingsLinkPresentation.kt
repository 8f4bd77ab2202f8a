/*
 * Holds one about-settings link, combining its id, title, target URL, icon and presentation mode.
 */
package com.elberia.tiduan.feature.profile

data class AboutSettingsLinkPresentation(
    val id: String,
    val title: String,
    val url: String,
    val icon: AboutSettingsLinkIcon,
    val presentation: AboutSettingsLinkPresentationMode,
)
