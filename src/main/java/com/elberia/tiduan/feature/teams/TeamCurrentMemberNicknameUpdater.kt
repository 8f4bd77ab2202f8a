/*
 * Forwards each nickname string, unchanged and unchecked here, to the current-member edit view
 * model.
 */
package com.elberia.tiduan.feature.teams

internal class TeamCurrentMemberNicknameUpdater(
    private val viewModel: TeamCurrentMemberEditViewModel,
) : (String) -> Unit {
    override fun invoke(nickname: String) {
        viewModel.updateNickname(nickname)
    }
}
