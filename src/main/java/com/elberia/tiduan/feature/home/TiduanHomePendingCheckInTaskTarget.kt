/*
 * Holds one check-in target. Its project and variant ids are the grouping key, teamId dedupes free
 * targets, and a non-null completedAt excludes it.
 */
package com.elberia.tiduan.feature.home

data class TiduanHomePendingCheckInTaskTarget(
    val checkinTaskId: String?,
    val completedAt: String?,
    val projectIconAsset: String? = null,
    val projectId: String,
    val projectVariantId: String,
    val taskTitle: String = "",
    val teamAvatarCells: List<TiduanHomePendingCheckInAvatarCell> = emptyList(),
    val teamId: String,
    val teamName: String = "",
)
