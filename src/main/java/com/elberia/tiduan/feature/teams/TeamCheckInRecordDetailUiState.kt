/*
 * Immutable state for one check-in record's detail screen, tracking moderation and file-resolution
 * progress and their messages.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.file.BatchResolvedFileView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

/**
 * Every field except record has an idle or empty default, so a state can be built from the record
 * alone.
 */
data class TeamCheckInRecordDetailUiState(
    val record: TiduanExerciseRecordView,
    val isSubmittingModerationAction: Boolean = false,
    val isResolvingFiles: Boolean = false,
    val mediaErrorMessage: String? = null,
    val moderationErrorMessage: String? = null,
    val moderationSuccessMessage: String? = null,
    val resolvedFilesById: Map<String, BatchResolvedFileView> = emptyMap(),
    val resolvingFileIds: Set<String> = emptySet()
)
