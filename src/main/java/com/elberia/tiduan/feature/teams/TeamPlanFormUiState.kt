/*
 * Immutable state for a form that creates or edits a team check-in plan, holding the entered
 * fields, the loaded project and member options, and the flags for loading, submitting and
 * deleting. The computed properties are derived again from the stored fields on each access, so a
 * change only needs a new copy of the state. They resolve the chosen project from its id, list its
 * variants, build a display title, gate submission and decide whether participant picking is
 * shown.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInParticipantMode
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanPeriod
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanStatus

data class TeamPlanFormUiState(
    val mode: TeamPlanFormMode = TeamPlanFormMode.create,
    val sessionKey: String? = null,
    val teamId: String? = null,
    val teamName: String = "",
    val planId: String? = null,
    val name: String = "",
    val selectedProjectId: String? = null,
    val selectedProjectName: String? = null,
    val selectedVariantId: String? = null,
    val selectedVariantName: String? = null,
    val projectOptions: List<TeamTaskFormProjectOption> = emptyList(),
    val period: TiduanCheckInPlanPeriod = TiduanCheckInPlanPeriod.daily,
    val activeWeekdays: Set<Int> = emptySet(),
    val endDate: String = "",
    val startReminderTime: String = "",
    val endReminderTime: String = "",
    val requiresMediaEvidence: Boolean = true,
    val status: TiduanCheckInPlanStatus = TiduanCheckInPlanStatus.active,
    val participantMode: TiduanCheckInParticipantMode = TiduanCheckInParticipantMode.all,
    val availableParticipantModes: List<TiduanCheckInParticipantMode> = emptyList(),
    val memberOptions: List<TeamTaskFormMemberOption> = emptyList(),
    val selectedParticipantUserIds: Set<String> = emptySet(),
    val timezone: String = "",
    val canDelete: Boolean = false,
    val isInitialized: Boolean = false,
    val isLoadingProjects: Boolean = false,
    val isProjectSelectionEnabled: Boolean = false,
    val isVariantSelectionEnabled: Boolean = false,
    val isSubmitting: Boolean = false,
    val isDeleting: Boolean = false,
    val errorMessage: String? = null,
    val completion: TeamPlanFormCompletion? = null,
) {
    // True while either a submit or a delete is in progress, and canSubmit uses it to block a
    // second mutation.
    val isMutating: Boolean
        get() = isSubmitting || isDeleting

    // Found by id in projectOptions on each access, so it is null when no id is set or the id is
    // not among the loaded options.
    val selectedProject: TeamTaskFormProjectOption?
        get() = projectOptions.firstOrNull { it.id == selectedProjectId }

    // Empty when no project resolves.
    val selectedVariantOptions: List<TeamTaskFormVariantOption>
        get() = selectedProject?.variants.orEmpty()

    val selectedProjectVariantTitle: String?
        get() {
            // Built from the stored names, not from selectedProject, so it works before options
            // load. For example, "Run" and "5K" give "Run · 5K", a project name alone gives "Run",
            // and no project name gives null.
            val projectName = selectedProjectName
            return if (projectName != null) {
                val variantName = selectedVariantName
                if (variantName != null) {
                    "$projectName · $variantName"
                } else {
                    projectName
                }
            } else {
                null
            }
        }

    // Checks only the form's lifecycle flags and not the validity of the fields.
    val canSubmit: Boolean
        get() = isInitialized && !isLoadingProjects && !isMutating

    // True only for the include and exclude modes; every other mode hides the member selection.
    val showsParticipantSelection: Boolean
        get() = participantMode == TiduanCheckInParticipantMode.include ||
            participantMode == TiduanCheckInParticipantMode.exclude
}
