/*
 * Groups a list of exercise project item views under one section string, serializable with
 * kotlinx.serialization.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanUserExerciseProjectAvailableSectionView(
    val projects: List<TiduanUserExerciseProjectItemView>,
    val section: String,
)
