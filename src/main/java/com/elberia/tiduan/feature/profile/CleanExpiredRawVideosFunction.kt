/*
 * Adapts ProfileViewModel.cleanExpiredRawVideos into a no-argument callback and forwards each
 * invocation.
 */
package com.elberia.tiduan.feature.profile

private class CleanExpiredRawVideosFunction(
    private val receiver: ProfileViewModel
) : Function0<Unit> {
    override fun invoke() {
        receiver.cleanExpiredRawVideos()
    }
}
