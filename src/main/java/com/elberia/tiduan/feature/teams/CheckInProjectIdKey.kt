package com.elberia.tiduan.feature.teams

/**
 * Uses the option's id as its key.
 */
private object CheckInProjectIdKey : (TeamTaskFormProjectOption) -> Any {
    override fun invoke(p1: TeamTaskFormProjectOption) = p1.id
}
