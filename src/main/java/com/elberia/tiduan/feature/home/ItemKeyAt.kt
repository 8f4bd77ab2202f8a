/*
 * Maps a list index to its item's key through the given key function.
 */
package com.elberia.tiduan.feature.home

private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index] as Any)
}
