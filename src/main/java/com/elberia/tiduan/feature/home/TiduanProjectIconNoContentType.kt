/*
 * Returns null for every item, so all items share one content type.
 */
package com.elberia.tiduan.feature.home

object TiduanProjectIconNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
