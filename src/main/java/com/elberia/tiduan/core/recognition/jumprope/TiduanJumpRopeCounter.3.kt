/*
 * Keeps a jump-rope counter configuration, using a default-constructed one when the caller passes
 * none.
 */
package com.elberia.tiduan.core.recognition.jumprope

class TiduanJumpRopeCounter(
    private val config: TiduanJumpRopeCounterConfig = TiduanJumpRopeCounterConfig(),
) {
}
