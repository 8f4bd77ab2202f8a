/*
 * Cleans a project list view of values this code does not recognize, and picks out the active
 * projects a user can select. Sections with unknown names are dropped, and so are items whose
 * compare direction is unknown and team links with unrecognized team types. Hidden system sections
 * are renamed to unassociated system and merged into one section. Each normalizing helper returns
 * its own receiver when it changes nothing, so an untouched view comes back as the same instance.
 */
package com.elberia.tiduan.core.tiduan

private const val TiduanHiddenSystemProjectSection = "hidden_system"

private const val TiduanUnassociatedSystemProjectSection = "unassociated_system"

fun TiduanUserExerciseProjectListView.withoutUnknownResponseEnumValues(): TiduanUserExerciseProjectListView {
    val normalizedSections = availableSections
        .filter { it.section in knownTiduanUserExerciseProjectSections }
        .map { section -> section.withoutUnknownResponseEnumValues() }
        .mergeHiddenSystemProjectsIntoUnassociatedSystemProjects()
    val normalizedProjects = visibleProjects
        .filter { it.hasKnownResponseEnumValues }
        .map { item -> item.withoutUnknownResponseEnumValues() }

    // The === checks rely on each helper returning its receiver when nothing changed; any copied
    // element or shorter list makes this fall through to copy.
    if (normalizedSections.size == availableSections.size &&
        normalizedSections.zip(availableSections).all { (normalized, original) -> normalized === original } &&
        normalizedProjects.size == visibleProjects.size &&
        normalizedProjects.zip(visibleProjects).all { (normalized, original) -> normalized === original }
    ) {
        return this
    }

    return copy(
        availableSections = normalizedSections,
        visibleProjects = normalizedProjects,
    )
}

private val knownTiduanUserExerciseProjectSections = setOf(
    "user_created",
    "team_associated",
    "hidden_system",
    "unassociated_system",
)

/**
 * An unknown compare direction removes the whole item, both from visibleProjects and from every
 * section.
 */
private val TiduanExerciseProjectView.hasKnownResponseEnumValues: Boolean
    get() = compareDirection != TiduanCompareDirection.unknown

private val TiduanUserExerciseProjectItemView.hasKnownResponseEnumValues: Boolean
    get() = project.hasKnownResponseEnumValues

private fun TiduanUserExerciseProjectAvailableSectionView.withoutUnknownResponseEnumValues(): TiduanUserExerciseProjectAvailableSectionView {
    val normalizedProjects = projects
        .filter { it.hasKnownResponseEnumValues }
        .map { item -> item.withoutUnknownResponseEnumValues() }
    // Renaming happens before the merge step, so both hidden and unassociated system sections end
    // up under one key there.
    val normalizedSection = if (section == TiduanHiddenSystemProjectSection) {
        TiduanUnassociatedSystemProjectSection
    } else {
        section
    }

    if (normalizedSection == section &&
        normalizedProjects.size == projects.size &&
        normalizedProjects.zip(projects).all { (normalized, original) -> normalized === original }
    ) {
        return this
    }

    return copy(projects = normalizedProjects, section = normalizedSection)
}

// Sections that share a name after normalization are combined, keeping the first one's position.
private fun List<TiduanUserExerciseProjectAvailableSectionView>.mergeHiddenSystemProjectsIntoUnassociatedSystemProjects(): List<TiduanUserExerciseProjectAvailableSectionView> {
    val sectionsByName = LinkedHashMap<String, TiduanUserExerciseProjectAvailableSectionView>()
    var changed = false
    for (section in this) {
        val current = sectionsByName[section.section]
        if (current == null) {
            sectionsByName[section.section] = section
            continue
        }
        // Example: [unassociated_system(A), user_created(B), unassociated_system(C)] becomes
        // [unassociated_system(A+C), user_created(B)]. Any repeated name is merged, not only the
        // system ones.
        sectionsByName[section.section] = current.copy(projects = current.projects + section.projects)
        changed = true
    }
    // With no repeats, the input list is returned as is, so its elements stay identical for the
    // caller's === check.
    return if (changed) sectionsByName.values.toList() else this
}

private val knownTiduanExerciseProjectTeamTypes = setOf("team", "class")

private fun TiduanUserExerciseProjectItemView.withoutUnknownResponseEnumValues(): TiduanUserExerciseProjectItemView {
    val normalizedAssociatedTeams = associatedTeams.filter { it.teamType in knownTiduanExerciseProjectTeamTypes }
    val normalizedProjectAssociatedTeams = project.associatedTeams.filter { it.teamType in knownTiduanExerciseProjectTeamTypes }

    // Comparing sizes is enough because filter can only remove teams, so equal sizes mean nothing
    // was dropped.
    if (normalizedAssociatedTeams.size == associatedTeams.size &&
        normalizedProjectAssociatedTeams.size == project.associatedTeams.size
    ) {
        return this
    }

    return copy(
        associatedTeams = normalizedAssociatedTeams,
        project = project.copy(associatedTeams = normalizedProjectAssociatedTeams),
    )
}

fun TiduanUserExerciseProjectListView.activeSelectableProjects(): List<TiduanExerciseProjectView> {
    val seenProjectIds = mutableSetOf<String>()
    val projects = mutableListOf<TiduanExerciseProjectView>()
    (visibleProjects + availableSections.flatMap { it.projects }).forEach { card ->
        val project = card.project
        if (!project.isActive) return@forEach
        val variants = project.variants.filter { it.isActive }
        if (variants.isEmpty()) return@forEach
        // add returns false for an id already seen, so each project id appears at most once, in
        // first-seen order.
        if (seenProjectIds.add(project.id)) {
            projects += project.copy(variants = variants)
        }
    }
    return projects
}

/**
 * Prefers an active default variant, falls back to the first active one, and returns null when no
 * variant is active.
 */
fun TiduanExerciseProjectView.defaultActiveVariant(): TiduanExerciseProjectVariantView? =
    variants.firstOrNull { it.isActive && it.isDefault } ?: variants.firstOrNull { it.isActive }
