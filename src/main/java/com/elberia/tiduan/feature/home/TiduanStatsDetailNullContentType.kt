package com.elberia.tiduan.feature.home

/**
 * Returns null for every item, so all rows share one content type.
 */
object TiduanStatsDetailNullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
