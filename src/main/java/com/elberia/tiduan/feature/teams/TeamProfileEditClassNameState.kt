/*
 * Pairs a custom class name with a selected class name, and neither has a default.
 */
package com.elberia.tiduan.feature.teams

data class TeamProfileEditClassNameState(
    val customClassName: String,
    val selectedClassName: String,
)
