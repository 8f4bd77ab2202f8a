/*
 * A grid cell model is either one project's view or the single management entry.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView

sealed interface ProjectGridTile {
    data class Project(
        val project: TiduanExerciseProjectView,
    ) : ProjectGridTile

    data object Management : ProjectGridTile
}
