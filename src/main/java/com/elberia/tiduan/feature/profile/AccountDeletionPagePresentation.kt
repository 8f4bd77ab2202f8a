/*
 * Describes the account-deletion page, with flags for whether its action is enabled and whether
 * progress shows, plus an error message that may be null.
 */
package com.elberia.tiduan.feature.profile

data class AccountDeletionPagePresentation(
    val title: String,
    val message: String,
    val actionTitle: String,
    val actionEnabled: Boolean,
    val isShowingProgress: Boolean,
    val errorMessage: String?,
)
