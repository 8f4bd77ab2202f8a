/*
 * Maps index i to key applied to the value stored in items.
 */
package com.elberia.tiduan.feature.teams

private class CheckInReminderWheelKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Int>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
