/*
 * Maps list index i to contentType applied to the value stored there.
 */
package com.elberia.tiduan.feature.teams

private class CheckInReminderWheelContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Int>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
