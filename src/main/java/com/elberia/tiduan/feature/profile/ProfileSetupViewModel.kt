package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.auth.EducationGradeView

/**
 * Prefers grade order 1 or the name "一年级", then the first grade. Returns null for an empty list.
 */
internal fun List<EducationGradeView>.defaultProfileSetupGrade(): EducationGradeView? =
    firstOrNull { it.gradeOrder == 1 || it.name == "一年级" } ?: firstOrNull()
