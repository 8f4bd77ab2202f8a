/*
 * Compose effect cleanup that reports the name editor as hidden whenever the effect is disposed.
 */
package com.elberia.tiduan.feature.profile

import androidx.compose.runtime.DisposableEffectResult

class ProfileSettingsNameEditorDisposable(
    private val onNameEditorVisibilityChanged: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onNameEditorVisibilityChanged(false)
    }
}
