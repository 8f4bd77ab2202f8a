/*
 * Wraps a nullable Double result value, and is visible only inside this file.
 */
package com.elberia.tiduan.feature.profile

private data class ProfileRecordResultValueInput(
    val value: Double?,
)
