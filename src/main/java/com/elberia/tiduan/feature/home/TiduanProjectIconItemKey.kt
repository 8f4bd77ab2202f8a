package com.elberia.tiduan.feature.home

class TiduanProjectIconItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Looks up items[p1] and passes it to key. An out-of-range index throws.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
