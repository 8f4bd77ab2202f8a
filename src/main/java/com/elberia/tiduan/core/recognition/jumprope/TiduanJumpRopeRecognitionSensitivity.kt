/*
 * Two sensitivity presets, each pairing a wire string and a display label with a counter
 * configuration, parsed leniently from text.
 */
package com.elberia.tiduan.core.recognition.jumprope

enum class TiduanJumpRopeRecognitionSensitivity(
    val wireName: String,
    val displayName: String
) {
    Balanced("balanced", "均衡"),
    Sensitive("sensitive", "灵敏");

    val config: TiduanJumpRopeCounterConfig
        get() = when (this) {
            Balanced -> TiduanJumpRopeCounterConfig.Default
            Sensitive -> TiduanJumpRopeCounterConfig.Sensitive
        }

    companion object {
        val default = Balanced

        /**
         * Trims and lowercases before matching, so " Sensitive " resolves to Sensitive; null or
         * unknown input falls back to Balanced.
         */
        fun fromWireName(value: String?): TiduanJumpRopeRecognitionSensitivity {
            val normalized = value?.trim()?.lowercase()
            return entries.firstOrNull { it.wireName == normalized } ?: default
        }
    }
}
