/*
 * Lists what a team task form did: created, updated, deleted.
 */
package com.elberia.tiduan.feature.teams

enum class TeamTaskFormAction {
    created,
    updated,
    deleted,
}
