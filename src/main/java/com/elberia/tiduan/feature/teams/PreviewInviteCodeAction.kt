/*
 * Function object that runs previewInviteCode on the view model when invoked.
 */
package com.elberia.tiduan.feature.teams

internal class PreviewInviteCodeAction(
    private val receiver: TeamCreateJoinViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.previewInviteCode()
    }
}
