package com.elberia.tiduan.feature.home

class TiduanProjectIconItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Looks up items[index] and passes it to contentType. An out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
