/*
 * Tracks whether moderation is allowed, whether an action is in flight, and error or success text.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordModerationState(
    val canModerate: Boolean,
    val isSubmittingAction: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
)
