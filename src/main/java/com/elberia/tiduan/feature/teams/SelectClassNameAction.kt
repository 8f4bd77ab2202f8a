/*
 * Callback that passes the chosen class name option string to selectClassName unchanged.
 */
package com.elberia.tiduan.feature.teams

internal class SelectClassNameAction(
    private val receiver: TeamCreateJoinViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.selectClassName(value)
    }
}
