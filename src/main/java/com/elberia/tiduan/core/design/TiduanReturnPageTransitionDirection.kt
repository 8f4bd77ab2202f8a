/*
 * The result of comparing two depths: deeper is Forward, shallower is Pop, and equal is None.
 */
package com.elberia.tiduan.core.design

enum class TiduanReturnPageTransitionDirection {
    Forward,
    Pop,
    None,
}
