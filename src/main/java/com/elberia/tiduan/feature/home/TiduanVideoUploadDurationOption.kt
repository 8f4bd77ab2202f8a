/*
 * Builds the duration choices offered before uploading a video of a given length. The choices are
 * fixed clips of 10, 60 and 300 seconds that fit in the video, plus the whole video when it is
 * within TiduanMaxCloudVideoUploadDurationMs. defaultOption picks the first entry, so the shortest
 * fitting fixed clip comes before the original.
 */
package com.elberia.tiduan.feature.home

internal sealed interface TiduanVideoUploadDurationOption {
    val id: String
    val displayText: String
    val source: String
    val targetDurationMs: Long
    val isOriginal: Boolean
        get() = this is Original

    data class Fixed(val seconds: Int) : TiduanVideoUploadDurationOption {
        override val id: String = "fixed-$seconds"
        override val displayText: String = when (seconds) {
            10 -> "10 秒"
            60 -> "1 分钟"
            300 -> "5 分钟"
            else -> tiduanFormatDuration(seconds * 1000L)
        }
        override val source: String = TiduanVideoUploadSourceHeadTailClip
        override val targetDurationMs: Long = seconds * 1000L
    }

    data class Original(val durationMs: Long) : TiduanVideoUploadDurationOption {
        override val id: String = "original"
        override val displayText: String = "原始（${tiduanFormatDuration(durationMs.coerceAtLeast(0L))}）"
        override val source: String = TiduanVideoUploadSourceOriginal
        /**
         * A negative input is clamped to zero here and in displayText.
         */
        override val targetDurationMs: Long = durationMs.coerceAtLeast(0L)
    }

    companion object {
        fun options(rawDurationMs: Long): List<TiduanVideoUploadDurationOption> {
            val duration = rawDurationMs.coerceAtLeast(0L)
            return buildList {
                // For example, a 45 000 ms video yields only Fixed(10), and a 5 000 ms video
                // yields no fixed entries.
                listOf(10, 60, 300)
                    .filter { seconds -> seconds * 1_000L <= duration }
                    .forEach { add(Fixed(it)) }
                if (duration <= TiduanMaxCloudVideoUploadDurationMs) add(Original(duration))
            }
        }

        /**
         * Returns null only when options is empty.
         */
        fun defaultOption(rawDurationMs: Long): TiduanVideoUploadDurationOption? =
            options(rawDurationMs).firstOrNull()
    }
}
