package com.elberia.tiduan.feature.profile

data class AboutSettingsVersionPresentation(
    val text: String,
    val copyrightText: String,
)
