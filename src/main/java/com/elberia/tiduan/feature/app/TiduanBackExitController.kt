/*
 * Back-twice-to-exit: a press records its time and asks for a prompt, and a second press within
 * intervalMillis exits.
 */
package com.elberia.tiduan.feature.app

class TiduanBackExitController(
    private val intervalMillis: Long = TiduanBackExitIntervalMillis,
) {
    private var lastBackPressMillis: Long? = null

    fun onBackPressed(nowMillis: Long): TiduanBackExitAction {
        val previousPress = lastBackPressMillis
        // With intervalMillis 2000, presses at 1000 and 3000 exit because the limit is inclusive.
        // The time is then cleared, so the next press prompts again.
        return if (previousPress != null && nowMillis - previousPress <= intervalMillis) {
            lastBackPressMillis = null
            TiduanBackExitAction.Exit
        } else {
            lastBackPressMillis = nowMillis
            TiduanBackExitAction.ShowPrompt
        }
    }
}
