/*
 * Holds the four strings for a sign-out confirmation dialog.
 */
package com.elberia.tiduan.feature.profile

data class SignOutConfirmationPresentation(
    val title: String,
    val message: String,
    val confirmTitle: String,
    val cancelTitle: String
)
