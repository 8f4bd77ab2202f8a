/*
 * Lists the privacy-related documents the app can open, each with its web address.
 */
package com.elberia.tiduan.feature.onboarding

enum class PrivacyDocument(val url: String) {
    Privacy("https://app-docs.example/docs/privacy"),
    Terms("https://app-docs.example/docs/terms"),
    ThirdPartyInfoSharing("https://app-docs.example/docs/third-party-info-sharing")
}
