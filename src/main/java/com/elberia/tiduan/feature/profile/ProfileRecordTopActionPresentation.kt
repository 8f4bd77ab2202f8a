/*
 * Holds the edit action's enabled flag, label and preparing state as value-compared data.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordTopActionPresentation(
    val editEnabled: Boolean,
    val editLabel: String,
    val isPreparingEdit: Boolean,
)
