/*
 * Text for a profile operation's error dialog, which has one confirm button.
 */
package com.elberia.tiduan.feature.profile

internal data class ProfileOperationErrorDialogPresentation(
    val title: String,
    val message: String,
    val confirmTitle: String,
)
