/*
 * Carries the four display strings of a record delete confirmation.
 */
package com.elberia.tiduan.feature.profile

internal data class ProfileRecordDeleteConfirmationPresentation(
    val title: String,
    val message: String,
    val confirmTitle: String,
    val cancelTitle: String
)
