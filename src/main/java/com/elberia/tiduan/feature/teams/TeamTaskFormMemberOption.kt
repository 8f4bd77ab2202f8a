/*
 * One selectable member in the task form, with display texts.
 */
package com.elberia.tiduan.feature.teams

data class TeamTaskFormMemberOption(
    val userId: String,
    val avatarUrl: String?,
    val displayName: String,
    val detailText: String,
)
