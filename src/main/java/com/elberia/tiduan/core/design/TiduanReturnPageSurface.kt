/*
 * Anything the return-page animator shows exposes a depth, and a larger depth means further
 * forward.
 */
package com.elberia.tiduan.core.design

interface TiduanReturnPageSurface {
    val depth: Int
}
