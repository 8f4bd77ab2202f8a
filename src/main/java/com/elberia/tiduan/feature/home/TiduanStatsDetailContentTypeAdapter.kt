/*
 * Adapts an item content-type function to index lookup over the list.
 */
package com.elberia.tiduan.feature.home

class TiduanStatsDetailContentTypeAdapter(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
