/*
 * Turns an item-based content-type function into an index-based one by reading items[index].
 */
package com.elberia.tiduan.feature.teams

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
