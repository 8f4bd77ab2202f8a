/*
 * Enabled flags, titles and in-progress flags for the record's save and delete actions.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordEditActionsPresentation(
    val deleteEnabled: Boolean,
    val deleteTitle: String,
    val isDeleting: Boolean,
    val isSaving: Boolean,
    val saveEnabled: Boolean,
    val saveTitle: String
)
