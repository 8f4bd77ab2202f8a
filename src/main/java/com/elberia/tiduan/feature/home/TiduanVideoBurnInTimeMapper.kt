/*
 * Converts overlay playback time into time in the source video, either unchanged or through
 * clipped ranges.
 */
package com.elberia.tiduan.feature.home

internal sealed interface TiduanVideoBurnInTimeMapper {
    fun rawVideoTimeMs(playbackTimeMs: Double): Double?

    data object RawVideo : TiduanVideoBurnInTimeMapper {
        override fun rawVideoTimeMs(playbackTimeMs: Double): Double {
            // Negative playback times are treated as zero.
            return playbackTimeMs.coerceAtLeast(0.0)
        }
    }

    data class UploadClip(
        val clipRanges: List<TiduanVideoBurnInClipRange>,
    ) : TiduanVideoBurnInTimeMapper {
        // Playback runs through the clip ranges back to back; map it to the source video time.
        override fun rawVideoTimeMs(playbackTimeMs: Double): Double? {
            // Running total of the clip durations already passed on the playback timeline.
            var clippedElapsedMs = 0.0
            val safePlaybackTimeMs = playbackTimeMs.coerceAtLeast(0.0)
            clipRanges.forEach { range ->
                val nextElapsedMs = range.durationMs + clippedElapsedMs
                // Both ends are inclusive, so a time on a boundary maps into the earlier range.
                // With ranges (start 1000, duration 500) and (start 4000, duration 300), playback
                // 500 gives 1500 and playback 600 gives 4000 + 600 - 500 = 4100.
                if (safePlaybackTimeMs >= clippedElapsedMs && safePlaybackTimeMs <= nextElapsedMs) {
                    return range.startMs + safePlaybackTimeMs - clippedElapsedMs
                }
                clippedElapsedMs = nextElapsedMs
            }
            // Playback past the combined clip length has no source time, so the caller shows no
            // text.
            return null
        }
    }
}
