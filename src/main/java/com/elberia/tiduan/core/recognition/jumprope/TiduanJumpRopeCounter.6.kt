/*
 * Holds counter settings and a mutable reference-height record, optionally seeded with a full-body
 * height.
 */
package com.elberia.tiduan.core.recognition.jumprope

class TiduanJumpRopeCounter(
    private val config: TiduanJumpRopeCounterConfig = TiduanJumpRopeCounterConfig(),
    initialCountingFullBodyReferenceHeight: Double? = null,
) {
    /**
     * Full-body height stays null unless the caller supplies one.
     */
    private var countingReferenceHeights = CountingReferenceHeights(
        fullBodyHeight = initialCountingFullBodyReferenceHeight,
    )
}
