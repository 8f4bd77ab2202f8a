/*
 * Wraps the exercise-project endpoints of TiduanApiService so that outgoing project IDs, names and
 * text fields are trimmed and checked before each request. Reads of units and the icon preset
 * manifest pass straight through. Every project list response goes through
 * withoutUnknownResponseEnumValues before it is returned. Validation runs while the call's
 * arguments are built, so a blank ID or name throws IllegalArgumentException and no request is
 * sent. The class keeps no state beyond the injected API.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanApiService
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TiduanExerciseProjectRepository @Inject constructor(
    private val api: TiduanApiService,
) {
    suspend fun userExerciseProjects(): TiduanUserExerciseProjectListView =
        api.tiduanUserExerciseProjects().withoutUnknownResponseEnumValues()

    suspend fun units(): List<UnitView> = api.units()

    suspend fun iconPresetManifest(): TiduanExerciseIconPresetManifestView =
        api.tiduanExerciseIconPresetManifest()

    suspend fun showUserExerciseProject(projectId: String): TiduanUserExerciseProjectListView =
        api.showTiduanUserExerciseProject(
            TiduanUserExerciseProjectMutationInput(
                projectId = projectId.normalizedProjectId(),
            ),
        ).withoutUnknownResponseEnumValues()

    suspend fun hideUserExerciseProject(projectId: String): TiduanUserExerciseProjectListView =
        api.hideTiduanUserExerciseProject(
            TiduanUserExerciseProjectMutationInput(
                projectId = projectId.normalizedProjectId(),
            ),
        ).withoutUnknownResponseEnumValues()

    /**
     * Each ID is trimmed and checked in list order, and one blank entry makes the whole reorder
     * fail before anything is sent. Duplicates and the order of the list are passed on unchanged.
     */
    suspend fun reorderUserExerciseProjects(projectIds: List<String>): TiduanUserExerciseProjectListView =
        api.reorderTiduanUserExerciseProjects(
            TiduanUserExerciseProjectReorderInput(
                projectIds = projectIds.map { it.normalizedProjectId() },
            ),
        ).withoutUnknownResponseEnumValues()

    suspend fun createUserExerciseProject(
        input: TiduanUserExerciseProjectCreateInput,
    ): TiduanUserExerciseProjectListView =
        api.createTiduanUserExerciseProject(input.normalized()).withoutUnknownResponseEnumValues()

    suspend fun updateUserExerciseProject(
        input: TiduanUserExerciseProjectUpdateInput,
    ): TiduanUserExerciseProjectListView =
        api.updateTiduanUserExerciseProject(input.normalized()).withoutUnknownResponseEnumValues()

    suspend fun deleteUserExerciseProject(projectId: String): TiduanUserExerciseProjectListView =
        api.deleteTiduanUserExerciseProject(
            TiduanUserExerciseProjectMutationInput(
                projectId = projectId.normalizedProjectId(),
            ),
        ).withoutUnknownResponseEnumValues()

    /**
     * Optional text fields that trim to empty become null, so a resultUnitCode of " " is sent as
     * null rather than as an empty code. Grade IDs are trimmed and blank ones are dropped: [" g1
     * ", " "] becomes ["g1"]. The other required strings besides name are trimmed but not checked
     * for blankness.
     */
    private fun TiduanUserExerciseProjectCreateInput.normalized(): TiduanUserExerciseProjectCreateInput {
        val normalizedName = name.trim()
        // The check runs on the trimmed name, so a name made only of spaces is rejected.
        require(normalizedName.isNotEmpty()) { "Project name must not be blank." }
        // This only checks that the list is not empty. Each variant is validated on its own in the
        // copy below.
        require(variants.isNotEmpty()) { "Project must have at least one variant." }
        return copy(
            creatorType = creatorType.trim(),
            name = normalizedName,
            exerciseType = exerciseType.trim(),
            iconPresetId = iconPresetId.trim(),
            compareDirection = compareDirection.trim(),
            recordMediaType = recordMediaType.trim(),
            targetEducationGradeIds = targetEducationGradeIds
                .map { it.trim() }
                .filter { it.isNotEmpty() },
            resultUnitCode = resultUnitCode?.trim()?.takeIf { it.isNotEmpty() },
            recognitionType = recognitionType?.trim()?.takeIf { it.isNotEmpty() },
            variants = variants.map { it.normalized() },
        )
    }

    /**
     * Same normalization as for create, plus a non-blank project ID, which is checked before the
     * name and the variants.
     */
    private fun TiduanUserExerciseProjectUpdateInput.normalized(): TiduanUserExerciseProjectUpdateInput {
        val normalizedId = id.trim()
        val normalizedName = name.trim()
        require(normalizedId.isNotEmpty()) { "Project ID must not be blank." }
        require(normalizedName.isNotEmpty()) { "Project name must not be blank." }
        require(variants.isNotEmpty()) { "Project must have at least one variant." }
        return copy(
            id = normalizedId,
            creatorType = creatorType.trim(),
            name = normalizedName,
            exerciseType = exerciseType.trim(),
            iconPresetId = iconPresetId.trim(),
            compareDirection = compareDirection.trim(),
            recordMediaType = recordMediaType.trim(),
            targetEducationGradeIds = targetEducationGradeIds
                .map { it.trim() }
                .filter { it.isNotEmpty() },
            resultUnitCode = resultUnitCode?.trim()?.takeIf { it.isNotEmpty() },
            recognitionType = recognitionType?.trim()?.takeIf { it.isNotEmpty() },
            variants = variants.map { it.normalized() },
        )
    }

    /**
     * The variant's ID and name must be non-blank after trimming, and a unitCode that trims to
     * empty becomes null. All other variant fields are kept as given.
     */
    private fun TiduanUserExerciseProjectVariantInput.normalized(): TiduanUserExerciseProjectVariantInput {
        val normalizedId = id.trim()
        val normalizedName = name.trim()
        require(normalizedId.isNotEmpty()) { "Variant ID must not be blank." }
        require(normalizedName.isNotEmpty()) { "Variant name must not be blank." }
        return copy(
            id = normalizedId,
            name = normalizedName,
            unitCode = unitCode?.trim()?.takeIf { it.isNotEmpty() },
        )
    }
}
