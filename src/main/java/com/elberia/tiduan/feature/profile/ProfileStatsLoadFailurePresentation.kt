/*
 * Value holder for a failed stats load: its title, message and reload label.
 */
package com.elberia.tiduan.feature.profile

data class ProfileStatsLoadFailurePresentation(
    val message: String,
    val reloadTitle: String,
    val title: String,
)
