/*
 * Trims a project ID and throws IllegalArgumentException if it is blank.
 */
@file:JvmName("TiduanExerciseProjectRepositoryKt")

package com.elberia.tiduan.core.tiduan

internal fun String.normalizedProjectId(): String {
    val normalized = trim()
    require(normalized.isNotEmpty()) { "Project ID must not be blank." }
    return normalized
}
