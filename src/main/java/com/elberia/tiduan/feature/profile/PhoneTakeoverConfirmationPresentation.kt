/*
 * Holds the four strings of a takeover confirmation: title, message, confirm label and cancel
 * label.
 */
package com.elberia.tiduan.feature.profile

internal data class PhoneTakeoverConfirmationPresentation(
    val title: String,
    val message: String,
    val confirmTitle: String,
    val cancelTitle: String
)
