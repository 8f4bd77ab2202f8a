/*
 * Holds feature flags and the optional recommended and required update prompts.
 */
package com.elberia.tiduan.core.config

data class MobileCompatibilityState(
    val featureFlags: Map<String, Boolean> = emptyMap(),
    val recommendedUpdate: MobileUpdatePrompt? = null,
    val requiredUpdate: MobileUpdatePrompt? = null
)
