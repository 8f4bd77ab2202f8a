/*
 * Adapts ProfileViewModel.saveAvatar into a one-argument callback that passes the byte array
 * through as given.
 */
package com.elberia.tiduan.feature.profile

private class SaveAvatarFunction(
    private val receiver: ProfileViewModel
) : Function1<ByteArray, Unit> {
    override fun invoke(bytes: ByteArray) {
        receiver.saveAvatar(bytes)
    }
}
