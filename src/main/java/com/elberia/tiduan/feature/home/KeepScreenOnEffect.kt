/*
 * Compose disposal result that sets the root view's keep-screen-on flag back to the value captured
 * when the effect was created.
 */
package com.elberia.tiduan.feature.home

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

private class KeepScreenOnEffect(
    private val rootView: View,
    private val previousKeepScreenOn: Boolean
) : DisposableEffectResult {
    override fun dispose() {
        rootView.keepScreenOn = previousKeepScreenOn
    }
}
