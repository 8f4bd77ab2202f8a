/*
 * Holds a counter configuration, defaulted when omitted, and a mutable flow state.
 */
package com.elberia.tiduan.core.recognition.jumprope

internal class TiduanJumpRopeCounter(
    private val config: TiduanJumpRopeCounterConfig = TiduanJumpRopeCounterConfig(),
) {
    /**
     * Each new counter starts in Ready.
     */
    private var flowState: FlowState = FlowState.Ready
}
