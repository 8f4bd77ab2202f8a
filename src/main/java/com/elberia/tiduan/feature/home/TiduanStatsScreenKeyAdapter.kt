/*
 * Index-to-key adapter: fetches the item, then applies the key function.
 */
package com.elberia.tiduan.feature.home

class TiduanStatsScreenKeyAdapter(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
