/*
 * Always yields null as the content type, ignoring its argument.
 */
package com.elberia.tiduan.feature.home

object TiduanStatsScreenNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
