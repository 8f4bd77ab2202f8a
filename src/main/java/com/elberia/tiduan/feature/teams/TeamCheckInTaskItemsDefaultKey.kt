/*
 * Key function that ignores its argument and always returns null.
 */
package com.elberia.tiduan.feature.teams

object TeamCheckInTaskItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
