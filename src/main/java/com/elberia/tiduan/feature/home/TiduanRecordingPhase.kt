/*
 * Separates the recording phase of a session from its result phase.
 */
package com.elberia.tiduan.feature.home

internal enum class TiduanRecordingPhase {
    Recording,
    Result
}
