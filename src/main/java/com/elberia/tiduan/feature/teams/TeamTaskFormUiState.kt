/*
 * Holds the read-only state of a form for creating or editing a team check-in task, with defaults
 * that describe an empty create form. Computed properties derive their values from the stored
 * fields on each read, so every copy stays consistent. Variant choices come from the project
 * option whose id matches selectedProjectId.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInParticipantMode
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskSource

data class TeamTaskFormUiState(
    val mode: TeamTaskFormMode = TeamTaskFormMode.create,
    val sessionKey: String? = null,
    val teamId: String? = null,
    val teamName: String = "",
    val taskId: String? = null,
    val title: String = "",
    val selectedProjectId: String? = null,
    val selectedProjectName: String? = null,
    val selectedVariantId: String? = null,
    val selectedVariantName: String? = null,
    val projectOptions: List<TeamTaskFormProjectOption> = emptyList(),
    val startDate: String = "",
    val endDate: String = "",
    val startReminderTime: String = "",
    val endReminderTime: String = "",
    val requiresMediaEvidence: Boolean = true,
    val participantMode: TiduanCheckInParticipantMode =
        TiduanCheckInParticipantMode.all,
    val availableParticipantModes: List<TiduanCheckInParticipantMode> =
        emptyList(),
    val memberOptions: List<TeamTaskFormMemberOption> = emptyList(),
    val selectedParticipantUserIds: Set<String> = emptySet(),
    val timezone: String = "",
    val source: TiduanCheckInTaskSource = TiduanCheckInTaskSource.manual,
    val canDelete: Boolean = false,
    val isInitialized: Boolean = false,
    val isLoadingProjects: Boolean = false,
    val isProjectSelectionEnabled: Boolean = false,
    val isVariantSelectionEnabled: Boolean = false,
    val isSubmitting: Boolean = false,
    val isDeleting: Boolean = false,
    val errorMessage: String? = null,
    val completion: TeamTaskFormCompletion? = null,
) {
    /**
     * True while either a submit or a delete is in flight, and canSubmit uses it to block new
     * actions during both.
     */
    val isMutating: Boolean
        get() = isSubmitting || isDeleting

    // Tasks created from a plan keep their date range once they exist.
    val canEditDateRange: Boolean
        get() = mode == TeamTaskFormMode.create ||
            source != TiduanCheckInTaskSource.plan

    /**
     * Matches by id, so it is null when no project is selected, when options have not loaded, or
     * when no option has that id.
     */
    val selectedProject: TeamTaskFormProjectOption?
        get() = projectOptions.firstOrNull { option ->
            option.id == selectedProjectId
        }

    /**
     * Empty whenever selectedProject is null.
     */
    val selectedVariantOptions: List<TeamTaskFormVariantOption>
        get() = selectedProject?.variants.orEmpty()

    /**
     * Built from the stored names rather than selectedProject, so a title can show before options
     * load; for example "Run" and "5K" give "Run · 5K", and a null project name gives null.
     */
    val selectedProjectVariantTitle: String?
        get() = selectedProjectName?.let { projectName ->
            val variantName = selectedVariantName
            if (variantName != null) {
                "$projectName · $variantName"
            } else {
                projectName
            }
        }

    val canSubmit: Boolean
        get() = isInitialized && !isLoadingProjects && !isMutating

    /**
     * Member picking applies only to the include and exclude modes.
     */
    val showsParticipantSelection: Boolean
        get() = participantMode == TiduanCheckInParticipantMode.include ||
            participantMode == TiduanCheckInParticipantMode.exclude
}
