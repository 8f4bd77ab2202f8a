package com.elberia.tiduan.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectRepository
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionRepository
import com.elberia.tiduan.core.tiduan.tiduanPersonalHasActiveVip
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows one part of the TiduanHomeViewModel class. This part covers deleting a project
// editor variant and saving the project editor. It uses these members declared in other parts:
//   fun updateProjectEditorDraft(transform: (TiduanProjectDraft) -> TiduanProjectDraft)
//   private fun replaceProjectList(projectList: TiduanUserExerciseProjectListView)
//   fun Throwable.userFacingMessage(): String
class TiduanHomeViewModel(
    private val exerciseProjectRepository: TiduanExerciseProjectRepository,
    private val subscriptionRepository: TiduanSubscriptionRepository,
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(TiduanHomeUiState())

    fun deleteProjectEditorVariant(index: Int) {
        val editor = mutableUiState.value.projectEditor
        // Out-of-range indexes are ignored.
        if (index < 0 || index >= editor.draft.variants.size) return

        val variant = editor.draft.variants[index]
        // A variant with no recorded count is treated as having zero records and is removed
        // outright.
        val recordCount = editor.variantExerciseRecordCounts[variant.id] ?: 0

        if (recordCount > 0) {
            // Variants that already have exercise records are kept but deactivated.
            updateProjectEditorDraft { draft ->
                draft.copy(
                    variants = draft.variants.mapIndexed { i, v ->
                        if (i == index) v.copy(isActive = false) else v
                    },
                )
            }
        } else {
            // Removing the variant shifts later variants down one index.
            updateProjectEditorDraft { draft ->
                draft.copy(
                    variants = draft.variants.filterIndexed { i, _ -> i != index },
                )
            }
        }
    }

    fun saveProjectEditor(onSaved: () -> Unit = {}) {
        val editor = mutableUiState.value.projectEditor
        // Validation runs before launching, so invalid input sets an error without ever marking
        // the editor as submitting. A null editingProjectId means create; otherwise it means
        // update.
        val createPayload = if (editor.editingProjectId == null) {
            try {
                editor.draft.validatedCreatePayload()
            } catch (throwable: IllegalArgumentException) {
                // An exception without a message falls back to a generic retry message.
                mutableUiState.update { state ->
                    state.copy(
                        projectEditor = state.projectEditor.copy(
                            errorMessage = throwable.message ?: "请稍后重试。",
                        ),
                    )
                }
                return
            }
        } else {
            null
        }
        val updatePayload = if (editor.editingProjectId != null) {
            try {
                editor.draft.validatedUpdatePayload()
            } catch (throwable: IllegalArgumentException) {
                mutableUiState.update { state ->
                    state.copy(
                        projectEditor = state.projectEditor.copy(
                            errorMessage = throwable.message ?: "请稍后重试。",
                        ),
                    )
                }
                return
            }
        } else {
            null
        }

        viewModelScope.launch {
            mutableUiState.update { state ->
                state.copy(
                    projectEditor = state.projectEditor.copy(
                        errorMessage = null,
                        isSubmitting = true,
                    ),
                )
            }

                val result = if (createPayload != null) {
                    runCatching {
                        // The VIP check applies only to creating a project, and it runs inside
                        // runCatching so its exception reaches the failure branch and gets its own
                        // message.
                        val personalEntitlement = subscriptionRepository.currentPersonalEntitlement()
                        if (!tiduanPersonalHasActiveVip(personalEntitlement)) {
                            throw TiduanProjectCreationVipRequiredException()
                        }
                        exerciseProjectRepository.createUserExerciseProject(createPayload)
                    }
                } else {
                    runCatching {
                        // Reached only when createPayload is null, which means editingProjectId
                        // was set and updatePayload was filled.
                        checkNotNull(updatePayload) { "Project update payload is missing." }
                        exerciseProjectRepository.updateUserExerciseProject(updatePayload)
                    }
                }

                // runCatching also catches coroutine cancellation, so the failure branch rethrows
                // CancellationException first; otherwise a cancelled save would show an error
                // message instead of stopping.
                result.onSuccess { projectList ->
                    replaceProjectList(projectList)
                    // On success the editor is reset to its default state before onSaved runs.
                    mutableUiState.update { state ->
                        state.copy(projectEditor = TiduanUserProjectEditorState())
                    }
                    onSaved()
                }.onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    val message = when (throwable) {
                        is TiduanProjectCreationVipRequiredException -> "创建体锻项目需开通 VIP"
                        else -> throwable.userFacingMessage()
                    }
                    mutableUiState.update { state ->
                        state.copy(
                            projectEditor = state.projectEditor.copy(
                                errorMessage = message,
                                isSubmitting = false,
                            ),
                        )
                    }
                }
        }
    }

    companion object
}
