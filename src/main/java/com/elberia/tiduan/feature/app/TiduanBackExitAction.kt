/*
 * Result of one back press: show the exit prompt, or exit.
 */
package com.elberia.tiduan.feature.app

enum class TiduanBackExitAction {
    ShowPrompt,
    Exit,
}
