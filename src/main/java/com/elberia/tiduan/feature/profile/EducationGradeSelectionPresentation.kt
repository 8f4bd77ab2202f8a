package com.elberia.tiduan.feature.profile

/** Presentation model for the education grade selection dialog. */
data class EducationGradeSelectionPresentation(
    val title: String,
    val cancelTitle: String,
    val loadingTitle: String,
    val emptyTitle: String,
    val showLoading: Boolean,
    val stageGroups: List<EducationGradeSelectionStagePresentation>
)
