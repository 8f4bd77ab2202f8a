package com.elberia.tiduan.feature.onboarding

/**
 * One tappable phrase in a consent paragraph and the document it opens. A data class, so equal
 * lists of links keep the remembered annotated text.
 */
internal data class PrivacyConsentLink(
    val text: String,
    val url: String,
)
