/*
 * Describes two action buttons, each with a label, an enabled flag and a loading flag.
 */
package com.elberia.tiduan.feature.profile

data class TiduanExerciseRecordResultActionsPresentation(
    val primaryEnabled: Boolean,
    val primaryLoading: Boolean,
    val primaryTitle: String,
    val secondaryEnabled: Boolean,
    val secondaryLoading: Boolean,
    val secondaryTitle: String
)
