/*
 * Display state for the match score editor: labels, optional error and warning text, clear-action
 * visibility, and whether saving is allowed.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordEditMatchScorePresentation(
    val clearTitle: String,
    val clearVisible: Boolean,
    val errorText: String?,
    val saveAllowed: Boolean,
    val scoreAgainstLabel: String,
    val scoreForLabel: String,
    val title: String,
    val warningText: String?,
)
