/*
 * Fetches the user's exercise projects and keeps only those that activeSelectableProjects returns,
 * for the personal stats load.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.tiduan.activeSelectableProjects
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView

internal suspend fun TiduanHomeViewModel.projectsDeferred(): List<TiduanExerciseProjectView> =
    exerciseProjectRepository.userExerciseProjects().activeSelectableProjects()
