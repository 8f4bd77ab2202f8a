/*
 * Serializable view pairing the sections a user can pick from with the projects shown.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanUserExerciseProjectListView(
    val availableSections: List<TiduanUserExerciseProjectAvailableSectionView>,
    val visibleProjects: List<TiduanUserExerciseProjectItemView>,
)
