/*
 * Bundles the display strings for the name-edit dialog, with errors as a list.
 */
package com.elberia.tiduan.feature.profile

internal data class ProfileNameEditPresentation(
    val title: String,
    val fieldLabel: String,
    val cancelTitle: String,
    val saveTitle: String,
    val errorMessages: List<String>,
)
