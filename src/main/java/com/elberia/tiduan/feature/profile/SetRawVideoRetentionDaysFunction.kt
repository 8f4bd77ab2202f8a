/*
 * Adapts ProfileViewModel.setRawVideoRetentionDays into an Int callback and forwards days without
 * any range check here.
 */
package com.elberia.tiduan.feature.profile

private class SetRawVideoRetentionDaysFunction(
    private val receiver: ProfileViewModel
) : Function1<Int, Unit> {
    override fun invoke(days: Int) {
        receiver.setRawVideoRetentionDays(days)
    }
}
