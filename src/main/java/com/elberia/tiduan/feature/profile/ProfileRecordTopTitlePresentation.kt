/*
 * Holds a title's display name, a nullable avatar URL and a fallback initial string.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordTopTitlePresentation(
    val avatarUrl: String?,
    val fallbackInitial: String,
    val name: String,
)
