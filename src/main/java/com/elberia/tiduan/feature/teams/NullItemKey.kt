/*
 * Key function that returns null for any item and ignores its argument.
 */
package com.elberia.tiduan.feature.teams

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
