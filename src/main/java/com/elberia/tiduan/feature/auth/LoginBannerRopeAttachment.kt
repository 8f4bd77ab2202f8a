/*
 * Picks the rope side; ropeOffsetX gives -0.34 or +0.34 of the width, e.g. ±34 for width 100.
 */
package com.elberia.tiduan.feature.auth

internal enum class LoginBannerRopeAttachment {
    Left,
    Right;

    fun ropeOffsetX(bannerWidth: Float): Float = sideMultiplier * bannerWidth * 0.34f

    private val sideMultiplier: Float
        get() =
            when (this) {
                Left -> -1f
                Right -> 1f
            }
}
