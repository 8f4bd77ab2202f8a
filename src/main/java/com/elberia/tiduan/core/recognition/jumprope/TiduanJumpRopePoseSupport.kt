/*
 * Names two pose support levels, each with a fixed string rawValue.
 */
package com.elberia.tiduan.core.recognition.jumprope

enum class TiduanJumpRopePoseSupport(val rawValue: String) {
    FullBody("fullBody"),
    LowerBody("lowerBody"),
}
