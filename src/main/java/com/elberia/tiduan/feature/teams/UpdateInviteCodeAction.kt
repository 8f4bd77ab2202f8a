/*
 * Callback that passes raw invite code text to updateInviteCode, which normalizes it.
 */
package com.elberia.tiduan.feature.teams

internal class UpdateInviteCodeAction(
    private val receiver: TeamCreateJoinViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.updateInviteCode(value)
    }
}
