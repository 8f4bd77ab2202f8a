package com.elberia.tiduan.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectRepository
import com.elberia.tiduan.core.tiduan.TiduanProjectDraft
import com.elberia.tiduan.core.tiduan.TiduanProjectVariantDraft
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionRepository
import com.elberia.tiduan.core.tiduan.TiduanUserExerciseProjectCreateInput
import com.elberia.tiduan.core.tiduan.TiduanUserExerciseProjectVariantInput
import com.elberia.tiduan.core.tiduan.tiduanPersonalHasActiveVip
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class TiduanHomeViewModel(
    internal val exerciseProjectRepository: TiduanExerciseProjectRepository,
    internal val subscriptionRepository: TiduanSubscriptionRepository,
) : ViewModel() {
    internal val mutableUiState = MutableStateFlow(TiduanHomeUiState())

    companion object

    fun createDailyRecordProject(name: String) {
        // Whitespace-only names trim to empty and are rejected here.
        val trimmedName = name.trim()
        if (trimmedName.isEmpty()) {
            mutableUiState.update { it.copy(projectListErrorMessage = "请输入项目名称。") }
            return
        }
        // "__create__" marks the pending list mutation for a project that has no id yet.
        mutateProjectList("__create__") {
            val entitlement = subscriptionRepository.currentPersonalEntitlement()
            // The VIP check runs before the create call, so without an active entitlement the
            // repository is never reached.
            if (!tiduanPersonalHasActiveVip(entitlement)) {
                throw TiduanProjectCreationVipRequiredException()
            }
            exerciseProjectRepository.createUserExerciseProject(
                TiduanUserExerciseProjectCreateInput(
                    false,
                    "higher_better",
                    "user",
                    "daily_record",
                    "daily-record",
                    true,
                    trimmedName,
                    null,
                    "photo",
                    null,
                    0,
                    emptyList(),
                    listOf(TiduanUserExerciseProjectVariantInput("default", true, false, "默认", null, null)),
                ),
            )
        }
    }

    fun deleteProject(projectId: String) {
        mutateProjectList(projectId) {
            exerciseProjectRepository.deleteUserExerciseProject(projectId)
        }
    }

    fun openProjectEditor(projectId: String? = null) {
        // An unknown or null id gives no project, and the editor opens with an empty draft for a
        // new project.
        val project = projectId?.let { projectByIdForEditor(mutableUiState.value, it) }
        val iconPreset = project?.iconPreset
        mutableUiState.update { state ->
            state.copy(
                projectEditor = TiduanUserProjectEditorState(
                    draft = project?.let { TiduanProjectDraft(it).normalized() } ?: TiduanProjectDraft(),
                    projectId = project?.id,
                    hasExerciseRecords = project != null && project.hasExerciseRecords,
                    iconPresets = listOfNotNull(iconPreset),
                    variantExerciseRecordCounts = project?.variantExerciseRecordCounts ?: emptyMap(),
                ),
            )
        }
        // Units and icons are fetched again on every open, even when the editor already holds
        // them.
        loadProjectEditorResources()
    }

    fun loadProjectEditorResources() {
        viewModelScope.launch {
            // Both loading flags are set and any old error is cleared before fetching, so every
            // reload starts from a clean state.
            mutableUiState.update { state ->
                state.copy(
                    projectEditor = state.projectEditor.copy(
                        errorMessage = null,
                        isLoadingUnits = true,
                        isLoadingIconPresets = true,
                    ),
                )
            }
            // runCatching also captures coroutine cancellation. The failure handlers below rethrow
            // it so that a cancelled load never shows up as an error message. The two loads run
            // one after the other, units first.
            val unitsResult = runCatching { exerciseProjectRepository.units() }
            val iconPresetResult = runCatching { exerciseProjectRepository.iconPresetManifest() }
            mutableUiState.update { state ->
                var editor = state.projectEditor.copy(isLoadingUnits = false, isLoadingIconPresets = false)
                unitsResult
                    .onSuccess { units -> editor = editor.copy(units = units) }
                    .onFailure { throwable ->
                        if (throwable is CancellationException) throw throwable
                        editor = editor.copy(errorMessage = throwable.userFacingMessage())
                    }
                iconPresetResult
                    .onSuccess { manifest ->
                        val iconPresets = (editor.iconPresets + manifest.icons).distinctBy { it.id }
                        // Preselect the first available icon when the draft has none yet.
                        val draft = if (editor.draft.iconPresetId.isBlank() && manifest.icons.isNotEmpty()) {
                            editor.draft.copy(iconPresetId = manifest.icons.first().id).normalized()
                        } else {
                            editor.draft
                        }
                        editor = editor.copy(draft = draft, iconPresets = iconPresets)
                    }
                    .onFailure { throwable ->
                        if (throwable is CancellationException) throw throwable
                        // If both loads fail, this message replaces the units error, so only the
                        // icon error is shown.
                        editor = editor.copy(errorMessage = throwable.userFacingMessage())
                    }
                state.copy(projectEditor = editor)
            }
        }
    }

    fun updateProjectEditorDraft(transform: (TiduanProjectDraft) -> TiduanProjectDraft) {
        mutableUiState.update { state ->
            state.copy(
                projectEditor = state.projectEditor.copy(
                    draft = transform(state.projectEditor.draft).normalized(),
                    errorMessage = null,
                ),
            )
        }
    }

    fun clearProjectEditorError() {
        mutableUiState.update { state ->
            state.copy(projectEditor = state.projectEditor.copy(errorMessage = null))
        }
    }

    fun saveProjectEditorVariant(variant: TiduanProjectVariantDraft, index: Int?) {
        updateProjectEditorDraft { draft ->
            val variants = draft.variants.toMutableList()
            // Replace the variant at a valid index, otherwise append it.
            if (index != null && index >= 0 && index < variants.size) {
                variants[index] = variant
            } else {
                variants.add(variant)
            }
            draft.copy(variants = variants)
        }
    }
}
