/*
 * Lists the two kinds of check-in creation: plan or task.
 */
package com.elberia.tiduan.feature.teams

internal enum class TeamCheckInCreationMode {
    plan,
    task
}
