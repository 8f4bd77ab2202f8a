/*
 * Callback that passes the typed school name, untrimmed, to updateCreateSchoolName on the view
 * model.
 */
package com.elberia.tiduan.feature.teams

internal class UpdateCreateSchoolNameAction(
    private val receiver: TeamCreateJoinViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.updateCreateSchoolName(value)
    }
}
