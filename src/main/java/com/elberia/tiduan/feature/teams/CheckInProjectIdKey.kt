/*
 * Function object returning a project option's id for use as a key.
 */
package com.elberia.tiduan.feature.teams

private object CheckInProjectIdKey : (TeamTaskFormProjectOption) -> Any {
    override fun invoke(option: TeamTaskFormProjectOption) = option.id
}
