/*
 * Holds the title, message and confirm and cancel labels of an account-deletion confirmation.
 */
package com.elberia.tiduan.feature.profile

data class AccountDeletionConfirmationPresentation(
    val title: String,
    val message: String,
    val confirmTitle: String,
    val cancelTitle: String,
)
