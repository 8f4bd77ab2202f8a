package com.elberia.tiduan.feature.home

class TiduanProjectIconItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Looks up items[index] and passes it to key. An out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
