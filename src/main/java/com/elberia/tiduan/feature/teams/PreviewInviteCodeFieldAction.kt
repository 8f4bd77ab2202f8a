/*
 * Also runs previewInviteCode, behaving the same as PreviewInviteCodeAction.
 */
package com.elberia.tiduan.feature.teams

internal class PreviewInviteCodeFieldAction(
    private val receiver: TeamCreateJoinViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.previewInviteCode()
    }
}
