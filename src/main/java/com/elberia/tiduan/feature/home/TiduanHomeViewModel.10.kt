package com.elberia.tiduan.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.auth.AuthSessionRepository
import com.elberia.tiduan.core.file.BatchResolvedFileView
import com.elberia.tiduan.core.tiduan.TiduanUserExerciseProjectListView
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException
import java.util.concurrent.CancellationException

class TiduanHomeViewModel(
    private val authSessionRepository: AuthSessionRepository,
) : ViewModel() {
    internal val mutableUiState = MutableStateFlow(TiduanHomeUiState())

    internal fun resolvePersonalRecordFiles(fileIds: List<String>) {
        // Normalises the ids and skips those already resolved or in flight, e.g. [" a", "a", "",
        // "b"] with "b" resolved requests only ["a"].
        val nextFileIds = fileIds
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
            .filterNot { fileId -> mutableUiState.value.resolvedFilesById.containsKey(fileId) }
            .filterNot { fileId -> fileId in mutableUiState.value.resolvingFileIds }
        if (nextFileIds.isEmpty()) return
        // Marking the ids as resolving before launching stops a second call from requesting them
        // again while this request is running.
        mutableUiState.update { state -> state.copy(resolvingFileIds = state.resolvingFileIds + nextFileIds) }
        viewModelScope.launch {
            // Cancellation is rethrown rather than recorded. On success every requested id leaves
            // the resolving set, so an id missing from the response can be requested again.
            runCatching { authSessionRepository.resolveFiles(nextFileIds) }
                .onSuccess { response ->
                    mutableUiState.update { state ->
                        state.copy(
                            resolvedFilesById = state.resolvedFilesById + response.files.associateBy(BatchResolvedFileView::fileId),
                            resolvingFileIds = state.resolvingFileIds - nextFileIds.toSet(),
                        )
                    }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    // Failed ids are released without being cached, so a later call retries them.
                    mutableUiState.update { state ->
                        state.copy(resolvingFileIds = state.resolvingFileIds - nextFileIds.toSet())
                    }
                }
        }
    }

    private fun mutateProjectList(
        projectId: String? = null,
        block: suspend () -> TiduanUserExerciseProjectListView,
    ) {
        // Clears the previous error and records which project is being changed while the block
        // runs.
        mutableUiState.update {
            it.copy(errorMessage = null, projectId = projectId)
        }
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess(::replaceProjectList)
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    mutableUiState.update {
                        it.copy(errorMessage = error.userFacingMessage())
                    }
                }
            mutableUiState.update { it.copy(projectId = null) }
        }
    }

    private fun replaceProjectList(projectList: TiduanUserExerciseProjectListView) {
        mutableUiState.update {
            it.copy(
                projectList = projectList,
                visibleProjects = projectList.visibleProjects.map { project -> project.project },
            )
        }
    }

    /**
     * Fallback order: a field from the HTTP error body, then a non-blank exception message, then
     * the fixed text.
     */
    internal fun Throwable.userFacingMessage(): String =
        httpErrorMessage()
            ?: message?.takeIf(String::isNotBlank)
            ?: "请稍后重试。"

    // Reads the first non-blank "message", "error" or "code" field from an HTTP error body.
    private fun Throwable.httpErrorMessage(): String? {
        val httpException = this as? HttpException ?: return null
        val rawError = httpException.response()
            ?.errorBody()
            ?.string()
            ?.takeIf(String::isNotBlank)
            ?: return null
        // A body that is not a JSON object, or a non-primitive field, yields null here.
        return runCatching {
            val payload = Json.parseToJsonElement(rawError).jsonObject
            listOf("message", "error", "code").firstNotNullOfOrNull { key ->
                payload[key]?.jsonPrimitive?.contentOrNull?.takeIf(String::isNotBlank)
            }
        }.getOrNull()
    }

    companion object
}
