/*
 * Fetches the user's full exercise project list view from the project repository.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.tiduan.TiduanUserExerciseProjectListView

internal suspend fun TiduanHomeViewModel.projectListDeferred(): TiduanUserExerciseProjectListView =
    exerciseProjectRepository.userExerciseProjects()
