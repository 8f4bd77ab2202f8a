/*
 * Function object that ignores its item and always returns null.
 */
package com.elberia.tiduan.feature.teams

private object CheckInReminderWheelNoKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
