/*
 * Describes one grade and the stage containing it, each with its own name and sort order, as a
 * kotlinx-serializable value.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class EducationGradeView(
    val code: String,
    val gradeOrder: Int,
    val id: String,
    val name: String,
    val stage: String,
    val stageName: String,
    val stageOrder: Int,
)
