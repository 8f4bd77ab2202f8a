/*
 * Callback that passes typed text to updateStudentNumber, which keeps only its digits.
 */
package com.elberia.tiduan.feature.teams

internal class UpdateStudentNumberAction(
    private val receiver: TeamCreateJoinViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.updateStudentNumber(value)
    }
}
