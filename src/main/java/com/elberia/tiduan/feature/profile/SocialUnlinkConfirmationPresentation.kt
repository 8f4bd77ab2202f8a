/*
 * Holds the text for a confirmation prompt with separate confirm and cancel labels.
 */
package com.elberia.tiduan.feature.profile

data class SocialUnlinkConfirmationPresentation(
    val title: String,
    val message: String,
    val confirmTitle: String,
    val cancelTitle: String
)
