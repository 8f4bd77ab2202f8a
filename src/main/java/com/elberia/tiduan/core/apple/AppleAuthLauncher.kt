/*
 * Abstraction for starting Apple authorization and suspending until its result is known.
 */
package com.elberia.tiduan.core.apple

interface AppleAuthLauncher {
    suspend fun authorize(): AppleAuthorizationResult
}
