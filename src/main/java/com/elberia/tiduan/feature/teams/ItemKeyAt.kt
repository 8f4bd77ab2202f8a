/*
 * Turns an item-based key function into an index-based one over items.
 */
package com.elberia.tiduan.feature.teams

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
