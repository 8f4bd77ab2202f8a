package com.elberia.tiduan.feature.profile

/** One grade row rendered by the education grade selection dialog. */
data class EducationGradeSelectionGradePresentation(
    val id: String,
    val code: String,
    val name: String,
    val gradeOrder: Int,
    val selected: Boolean
)
