/*
 * Function that ignores its argument and always returns null.
 */
package com.elberia.tiduan.feature.teams

internal object TeamTaskListNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
