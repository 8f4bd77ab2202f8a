/*
 * Carries background alpha, mini-avatar progress and mini-avatar visibility for the profile home
 * chrome.
 */
package com.elberia.tiduan.feature.profile

data class ProfileHomeChromePresentation(
    val backgroundAlpha: Float,
    val miniAvatarProgress: Float,
    val miniAvatarVisible: Boolean
)
