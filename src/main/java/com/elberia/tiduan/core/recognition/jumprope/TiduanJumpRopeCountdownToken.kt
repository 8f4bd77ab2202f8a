/*
 * Maps the seconds left before the start onto a countdown label.
 */
package com.elberia.tiduan.core.recognition.jumprope

import kotlin.math.ceil

enum class TiduanJumpRopeCountdownToken(val rawValue: String) {
    Ready("准备开始"),
    Three("3"),
    Two("2"),
    One("1");

    companion object {
        fun token(remainingSeconds: Double): TiduanJumpRopeCountdownToken {
            val seconds = maxOf(0.0, remainingSeconds)
            // Any value above 3.0 gives Ready, while exactly 3.0 gives Three.
            if (seconds > 3.0) return Ready
            // Rounding up makes 2.1 give Three and 1.5 give Two; zero and negative input, clamped
            // to 0.0 above, give One.
            return when (maxOf(1, ceil(seconds).toInt())) {
                3 -> Three
                2 -> Two
                else -> One
            }
        }
    }
}
