/*
 * Callback that passes the typed display name, untrimmed, to updateJoinDisplayName on the view
 * model.
 */
package com.elberia.tiduan.feature.teams

internal class UpdateJoinDisplayNameAction(
    private val receiver: TeamCreateJoinViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.updateJoinDisplayName(value)
    }
}
