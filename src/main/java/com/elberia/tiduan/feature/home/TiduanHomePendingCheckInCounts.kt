/*
 * Builds lookup tables once, at construction, from check-in task lists and target lists, so the
 * read methods only do map lookups. Tasks whose current user has a completion time are dropped
 * before counting, and targets with a completion time are dropped before grouping.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.tiduan.TiduanCurrentCheckInTaskListResponse

class TiduanHomePendingCheckInCounts(
    responses: List<TiduanCurrentCheckInTaskListResponse> = emptyList(),
    freeTargets: List<TiduanHomePendingCheckInTaskTarget> = emptyList(),
    targets: List<TiduanHomePendingCheckInTaskTarget> = emptyList(),
) {
    private val countsByProjectId: Map<String, Int>
    private val variantIdsByProjectId: Map<String, Set<String>>
    private val targetsByProjectAndVariantId: Map<Pair<String, String>, List<TiduanHomePendingCheckInTaskTarget>>
    private val freeTargets: List<TiduanHomePendingCheckInTaskTarget>

    init {
        val countsByProjectId = linkedMapOf<String, Int>()
        val variantIdsByProjectId = linkedMapOf<String, MutableSet<String>>()
        responses
            .flatMap { taskList -> taskList.tasks }
            .filter { it.currentUserParticipant?.completedAt == null }
            .forEach { task ->
                val projectId = task.project.id
                // Counts each unfinished task per project, so two unfinished tasks in one project
                // give 2.
                countsByProjectId[projectId] = (countsByProjectId[projectId] ?: 0) + 1
                // The linked set keeps variant ids unique, in first-seen order.
                variantIdsByProjectId.getOrPut(projectId) { linkedSetOf() }.add(task.projectVariant.id)
            }
        this.countsByProjectId = countsByProjectId
        this.variantIdsByProjectId = variantIdsByProjectId
        // Grouped by the project and variant id pair, so these targets can only be found by
        // passing both ids.
        this.targetsByProjectAndVariantId = targets
            .filter { it.completedAt == null }
            .groupBy { it.projectId to it.projectVariantId }
        // Free targets are kept once per team.
        this.freeTargets = freeTargets.distinctBy { it.teamId }
    }

    /**
     * A project with no unfinished task gives 0.
     */
    fun count(projectId: String): Int = countsByProjectId[projectId] ?: 0

    fun pendingVariantIds(projectId: String): Set<String> = variantIdsByProjectId[projectId].orEmpty()

    /**
     * Matching targets come first, then the free targets. The free targets are appended for every
     * project and variant pair, even one with no match.
     */
    fun targets(
        projectId: String,
        variantId: String,
    ): List<TiduanHomePendingCheckInTaskTarget> =
        targetsByProjectAndVariantId[projectId to variantId].orEmpty() + freeTargets
}
