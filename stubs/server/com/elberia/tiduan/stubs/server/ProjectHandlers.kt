/*
 * STAND-IN for the app's API server: the exercise icon preset manifest and each user's exercise
 * project list (system projects plus the user's own: create, update, reorder, hide, show, delete).
 */
package com.elberia.tiduan.stubs.server

import com.elberia.tiduan.core.tiduan.TiduanExerciseIconPresetManifestView
import com.elberia.tiduan.core.tiduan.TiduanExerciseIconPresetView
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectAssociatedTeamView
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectVariantView
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import com.elberia.tiduan.core.tiduan.TiduanUserExerciseProjectAvailableSectionView
import com.elberia.tiduan.core.tiduan.TiduanUserExerciseProjectCreateInput
import com.elberia.tiduan.core.tiduan.TiduanUserExerciseProjectItemView
import com.elberia.tiduan.core.tiduan.TiduanUserExerciseProjectListView
import com.elberia.tiduan.core.tiduan.TiduanUserExerciseProjectMutationInput
import com.elberia.tiduan.core.tiduan.TiduanUserExerciseProjectReorderInput
import com.elberia.tiduan.core.tiduan.TiduanUserExerciseProjectUpdateInput
import com.elberia.tiduan.core.tiduan.TiduanUserExerciseProjectVariantInput

private val ExerciseTypes = setOf("daily_record", "timing", "measurement", "scoring", "versus")
private val CompareDirections = setOf("lower_better", "higher_better")
private val RecordMediaTypes = setOf("video", "photo", "video_or_photo")

fun StandInState.iconPresetView(id: String): TiduanExerciseIconPresetView? = iconPresets.firstOrNull { it.id == id }?.let {
    TiduanExerciseIconPresetView(code = it.code, createdAt = iconsUpdatedAt.toString(), iconAsset = it.code, id = it.id, isActive = true,
        name = it.name, signature = it.signature, updatedAt = iconsUpdatedAt.toString())
}

private fun StandInState.associatedTeams(project: StandInState.Project, userId: String): List<TiduanExerciseProjectAssociatedTeamView> =
    teams.values.filter { team ->
        team.memberOf(userId) != null && (tasks.values.any { it.teamId == team.id && !it.deleted && it.projectId == project.id } ||
            plans.values.any { it.teamId == team.id && !it.deleted && it.projectId == project.id })
    }.map { TiduanExerciseProjectAssociatedTeamView(id = it.id, name = it.name, teamType = it.teamType) }

private fun StandInState.projectView(project: StandInState.Project, userId: String): TiduanExerciseProjectView {
    val projectRecords = records.values.filter { it.projectId == project.id }
    return TiduanExerciseProjectView(
        allowNegativeResultValue = project.allowNegativeResultValue,
        associatedTeams = associatedTeams(project, userId),
        compareDirection = compareDirectionOf(project.compareDirection),
        createdAt = project.createdAt.toString(),
        creatorType = if (project.creatorUserId == null) "system" else "user",
        creatorUserId = project.creatorUserId,
        exerciseType = project.exerciseType,
        hasExerciseRecords = projectRecords.isNotEmpty(),
        iconPreset = iconPresetView(project.iconPresetId)!!,
        iconPresetId = project.iconPresetId,
        id = project.id,
        isActive = project.isActive,
        name = project.name,
        recognitionType = project.recognitionType,
        recordMediaType = project.recordMediaType,
        resultUnitCode = project.resultUnitCode,
        sortOrder = project.sortOrder,
        targetEducationGradeIds = project.targetEducationGradeIds,
        updatedAt = project.updatedAt.toString(),
        variantExerciseRecordCounts = project.variants.associate { variant -> variant.id to projectRecords.count { it.projectVariantId == variant.id } },
        variants = project.variants.map { TiduanExerciseProjectVariantView(id = it.id, isActive = it.isActive, isDefault = it.isDefault, name = it.name, unitCode = it.unitCode, value = it.value) },
    )
}

private fun StandInState.item(project: StandInState.Project, userId: String, status: String, order: Int?): TiduanUserExerciseProjectItemView {
    val view = projectView(project, userId)
    return TiduanUserExerciseProjectItemView(
        associatedTeams = view.associatedTeams,
        badges = listOfNotNull(view.creatorType, "team".takeIf { view.associatedTeams.isNotEmpty() }),
        displayStatus = status,
        itemId = project.id,
        project = view,
        sortOrder = order,
    )
}

private fun StandInState.teamProjectsOf(userId: String): List<StandInState.Project> =
    tasks.values.filter { !it.deleted && teams[it.teamId]?.memberOf(userId) != null }.map { it.projectId }.distinct()
        .mapNotNull { projects[it] }.filter { !it.deleted && it.creatorUserId != null && it.creatorUserId != userId }

fun StandInState.projectList(userId: String): TiduanUserExerciseProjectListView {
    val prefs = prefsOf(userId)
    prefs.order.removeAll { projects[it]?.deleted != false }
    val visible = prefs.order.filter { it !in prefs.hidden }
    val hidden = prefs.order.filter { it in prefs.hidden }.map { projects.getValue(it) }
    return TiduanUserExerciseProjectListView(
        availableSections = listOf(
            TiduanUserExerciseProjectAvailableSectionView(projects = hidden.filter { it.creatorUserId == userId }.map { item(it, userId, "hidden", null) }, section = "user_created"),
            TiduanUserExerciseProjectAvailableSectionView(projects = teamProjectsOf(userId).filter { it.id !in prefs.order }.map { item(it, userId, "available", null) }, section = "team_associated"),
            TiduanUserExerciseProjectAvailableSectionView(projects = hidden.filter { it.creatorUserId == null }.map { item(it, userId, "hidden", null) }, section = "hidden_system"),
        ),
        visibleProjects = visible.mapIndexed { index, id -> item(projects.getValue(id), userId, "visible", index) },
    )
}

private fun StandInState.applyProject(project: StandInState.Project, creatorType: String, exerciseType: String, compareDirection: String, recordMediaType: String,
    iconPresetId: String, name: String, resultUnitCode: String?, recognitionType: String?, allowNegative: Boolean, isActive: Boolean, sortOrder: Int,
    gradeIds: List<String>, variants: List<TiduanUserExerciseProjectVariantInput>) {
    ensure(creatorType == "user", "Only user projects can be created")
    ensure(exerciseType in ExerciseTypes && compareDirection in CompareDirections && recordMediaType in RecordMediaTypes, "Invalid project type, direction or media type")
    if (iconPresetView(iconPresetId) == null) invalid("Icon preset was not found")
    ensure(name.trim().isNotEmpty() && name.trim().length <= 24, "Project name must be 1 to 24 characters")
    ensure(resultUnitCode == null || unitOf(resultUnitCode) != null, "Unknown result unit")
    ensure(gradeIds.all { gradeView(it) != null }, "Education grade was not found")
    ensure(variants.any { it.isActive } && variants.distinctBy { it.id }.size == variants.size, "Project needs at least one active variant with unique ids")
    variants.forEach { variant ->
        ensure(variant.name.trim().isNotEmpty(), "Variant name must not be blank")
        ensure(variant.unitCode == null || unitOf(variant.unitCode) != null, "Unknown variant unit")
        ensure((variant.unitCode == null) == (variant.value == null) && (variant.value ?: 1.0) > 0, "Variant value needs a unit and must be above zero")
    }
    val defaultId = variants.firstOrNull { it.isActive && it.isDefault }?.id ?: variants.first { it.isActive }.id
    project.exerciseType = exerciseType
    project.compareDirection = compareDirection
    project.recordMediaType = recordMediaType
    project.iconPresetId = iconPresetId
    project.name = name.trim()
    project.resultUnitCode = resultUnitCode
    project.recognitionType = recognitionType
    project.allowNegativeResultValue = allowNegative
    project.isActive = isActive
    project.sortOrder = sortOrder
    project.targetEducationGradeIds = gradeIds
    project.variants = variants.map { StandInState.Variant(it.id, it.name.trim(), it.unitCode, it.value, it.isActive, it.id == defaultId) }
    project.updatedAt = now()
}

fun projectRoutes(server: StandInServer) = with(server) {
    route("GET", "/api/tiduan/exercise-icon-presets/manifest") { call ->
        call.ok(TiduanExerciseIconPresetManifestView(icons = call.state.iconPresets.map { call.state.iconPresetView(it.id)!! }, updatedAt = call.state.iconsUpdatedAt.toString()))
    }
    route("GET", "/api/tiduan/user-exercise-projects") { call -> call.ok(call.state.projectList(call.user().id)) }
    route("POST", "/api/tiduan/user-exercise-projects") { call ->
        val user = call.user()
        val input = call.body<TiduanUserExerciseProjectCreateInput>()
        val state = call.state
        val project = StandInState.Project(state.newId("project"), user.id, state.now())
        state.applyProject(project, input.creatorType, input.exerciseType, input.compareDirection, input.recordMediaType, input.iconPresetId, input.name,
            input.resultUnitCode, input.recognitionType, input.allowNegativeResultValue, input.isActive, input.sortOrder, input.targetEducationGradeIds, input.variants)
        state.projects[project.id] = project
        state.prefsOf(user.id).order += project.id
        call.ok(state.projectList(user.id))
    }
    route("POST", "/api/tiduan/user-exercise-projects/update") { call ->
        val user = call.user()
        val input = call.body<TiduanUserExerciseProjectUpdateInput>()
        val state = call.state
        val project = state.projectOf(input.id).takeIf { it.creatorUserId == user.id } ?: forbidden("Only your own projects can be edited")
        val recorded = state.records.values.filter { it.projectId == project.id }.map { it.projectVariantId }.toSet()
        if (!input.variants.map { it.id }.containsAll(recorded)) conflict("Variants with exercise records cannot be removed")
        state.applyProject(project, input.creatorType, input.exerciseType, input.compareDirection, input.recordMediaType, input.iconPresetId, input.name,
            input.resultUnitCode, input.recognitionType, input.allowNegativeResultValue, input.isActive, input.sortOrder, input.targetEducationGradeIds, input.variants)
        call.ok(state.projectList(user.id))
    }
    route("POST", "/api/tiduan/user-exercise-projects/reorder") { call ->
        val user = call.user()
        val ids = call.body<TiduanUserExerciseProjectReorderInput>().projectIds
        val prefs = call.state.prefsOf(user.id)
        val visible = prefs.order.filter { it !in prefs.hidden }
        ensure(ids.size == visible.size && ids.toSet() == visible.toSet(), "Reorder must list every visible project once")
        val hidden = prefs.order.filter { it in prefs.hidden }
        prefs.order.clear()
        prefs.order += ids + hidden
        call.ok(call.state.projectList(user.id))
    }
    route("POST", "/api/tiduan/user-exercise-projects/hide") { call ->
        val user = call.user()
        val id = call.body<TiduanUserExerciseProjectMutationInput>().projectId
        val prefs = call.state.prefsOf(user.id)
        if (id !in prefs.order || id in prefs.hidden) notFound("Exercise project is not in your list")
        prefs.hidden += id
        call.ok(call.state.projectList(user.id))
    }
    route("POST", "/api/tiduan/user-exercise-projects/show") { call ->
        val user = call.user()
        val id = call.body<TiduanUserExerciseProjectMutationInput>().projectId
        val state = call.state
        val prefs = state.prefsOf(user.id)
        when {
            id in prefs.hidden -> prefs.hidden -= id
            id !in prefs.order && state.teamProjectsOf(user.id).any { it.id == id } -> prefs.order += id
            else -> notFound("Exercise project is not available")
        }
        call.ok(state.projectList(user.id))
    }
    route("POST", "/api/tiduan/user-exercise-projects/delete") { call ->
        val user = call.user()
        val state = call.state
        val project = state.projectOf(call.body<TiduanUserExerciseProjectMutationInput>().projectId).takeIf { it.creatorUserId == user.id }
            ?: forbidden("Only your own projects can be deleted")
        if (state.records.values.any { it.projectId == project.id }) conflict("Exercise project has exercise records")
        if (state.tasks.values.any { !it.deleted && it.projectId == project.id } || state.plans.values.any { !it.deleted && it.projectId == project.id }) {
            conflict("Exercise project is used by check-ins")
        }
        project.deleted = true
        state.prefsOf(user.id).order.remove(project.id)
        call.ok(state.projectList(user.id))
    }
}
