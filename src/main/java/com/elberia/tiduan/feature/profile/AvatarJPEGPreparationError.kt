/*
 * Two singleton error cases for avatar JPEG preparation, both subclasses of
 * IllegalArgumentException.
 */
package com.elberia.tiduan.feature.profile

sealed class AvatarJPEGPreparationError : IllegalArgumentException() {
    data object InvalidImage : AvatarJPEGPreparationError()
    data object ImageTooLarge : AvatarJPEGPreparationError()
}
