package com.elberia.tiduan.core.design

import androidx.compose.runtime.DisposableEffectResult

// Nothing to restore when the effect leaves the composition.
class TiduanSystemBarAppearanceNoOpOnDispose : DisposableEffectResult {
    /**
     * Returned when nothing needs undoing. Dispose does no work.
     */
    override fun dispose() = Unit
}
