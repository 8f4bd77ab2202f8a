/*
 * Callback that passes the typed custom class name text to updateCustomClassName on the view
 * model.
 */
package com.elberia.tiduan.feature.teams

internal class UpdateCustomClassNameAction(
    private val receiver: TeamCreateJoinViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.updateCustomClassName(value)
    }
}
