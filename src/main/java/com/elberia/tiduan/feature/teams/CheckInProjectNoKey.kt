/*
 * Function object that ignores its argument and always returns null.
 */
package com.elberia.tiduan.feature.teams

private object CheckInProjectNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
