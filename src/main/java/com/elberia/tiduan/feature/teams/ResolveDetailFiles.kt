/*
 * Resolves one record's detail files in two batches, priority ids first and then the remaining
 * ones, and merges the results into the detail state only while that record is still the one
 * shown.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.file.BatchResolvedFileView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import kotlinx.coroutines.flow.update

internal suspend fun TeamCheckInDetailViewModel.resolveDetailFiles(
    priority: List<String>,
    remaining: List<String>,
    record: TiduanExerciseRecordView,
    requestedFileIds: List<String>,
) {
    var error: String? = null
    val resolved = mutableMapOf<String, BatchResolvedFileView>()

    suspend fun resolveInto(ids: List<String>) {
        if (ids.isEmpty()) return
        // A failed batch is not thrown; its message goes into error, and a later failure
        // overwrites an earlier one.
        runCatching { checkInRepository.resolveFiles(ids) }
            .onSuccess { response -> resolved.putAll(response.files.associateBy { it.fileId }) }
            .onFailure { throwable -> error = userFacingMessage(throwable) }
    }

    resolveInto(priority)
    // Ids already returned by the priority batch are skipped, so an id in both lists is fetched
    // once.
    resolveInto(remaining.filterNot { it in resolved })
    mutableUiState.update { state ->
        val detail = state.recordDetail?.takeIf { it.record.id == record.id } ?: return@update state
        // Only this request's ids leave the resolving set, and mediaErrorMessage becomes null when
        // both batches succeed.
        val stillResolving = detail.resolvingFileIds - requestedFileIds.toSet()
        state.copy(
            recordDetail = detail.copy(
                resolvedFilesById = detail.resolvedFilesById + resolved,
                resolvingFileIds = stillResolving,
                isResolvingFiles = stillResolving.isNotEmpty(),
                mediaErrorMessage = error,
            ),
        )
    }
}
