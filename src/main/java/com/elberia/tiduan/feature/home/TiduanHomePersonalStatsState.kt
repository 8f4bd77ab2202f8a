/*
 * Holds the personal stats panel's state as an immutable value and derives the project cards, the
 * selected project and its detail view from the stored lists. The derived properties are
 * recomputed on every read and never cached. The detail depends on the project lookup by id.
 * Changing the period or variant therefore needs only a copy of the state.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

data class TiduanHomePersonalStatsState(
    val errorMessage: String? = null,
    val hasLoaded: Boolean = false,
    val hasPersonalVip: Boolean = false,
    val isLoading: Boolean = false,
    val projects: List<TiduanExerciseProjectView> = emptyList(),
    val records: List<TiduanExerciseRecordView> = emptyList(),
    val selectedPeriod: TiduanHomeStatsPeriod = TiduanHomeStatsPeriod.Day,
    val selectedProjectId: String? = null,
    val selectedVariantId: String? = null
) {
    val projectCards: List<TiduanHomeStatsProjectCardPresentation>
        get() = tiduanHomeStatsProjectCards(projects = projects, records = records)

    /**
     * Null when no id is selected or when the id matches none of the loaded projects, for example
     * after a reload drops that project.
     */
    val selectedProject: TiduanExerciseProjectView?
        get() = selectedProjectId?.let { selectedId ->
            projects.firstOrNull { it.id == selectedId }
        }

    val selectedDetail: TiduanHomeStatsDetailPresentation?
        get() {
            // Without a resolvable project there is no detail, even if a variant id is still set.
            val project = selectedProject ?: return null
            return tiduanHomeStatsDetailPresentation(
                project = project,
                records = records,
                selectedVariantId = selectedVariantId,
                period = selectedPeriod,
                hasPersonalVip = hasPersonalVip
            )
        }
}
