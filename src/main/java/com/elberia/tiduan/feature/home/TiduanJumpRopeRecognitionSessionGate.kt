/*
 * Hands out increasing generation numbers under a lock. Only the number from the latest begin is
 * active, and cancel invalidates it without issuing a new one.
 */
package com.elberia.tiduan.feature.home

internal class TiduanJumpRopeRecognitionSessionGate {
    private var activeGeneration = 0

    @Synchronized
    fun begin(): Int {
        activeGeneration += 1
        return activeGeneration
    }

    @Synchronized
    fun cancel() {
        activeGeneration += 1
    }

    @Synchronized
    fun isActive(generation: Int): Boolean = generation == activeGeneration
}
