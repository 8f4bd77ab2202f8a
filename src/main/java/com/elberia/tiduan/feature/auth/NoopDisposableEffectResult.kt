/*
 * A DisposableEffect result whose dispose does nothing, for effects with nothing to release.
 */
package com.elberia.tiduan.feature.auth

import androidx.compose.runtime.DisposableEffectResult

internal class NoopDisposableEffectResult : DisposableEffectResult {
    override fun dispose() = Unit
}
