package com.elberia.tiduan.feature.profile

/** One grouped section in the education grade selection dialog. */
data class EducationGradeSelectionStagePresentation(
    val stage: String,
    val stageName: String,
    val stageOrder: Int,
    val grades: List<EducationGradeSelectionGradePresentation>
)
