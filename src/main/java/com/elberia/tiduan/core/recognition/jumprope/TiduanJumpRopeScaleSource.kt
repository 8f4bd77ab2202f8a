/*
 * Scale sources with raw strings; FullBody is the only entry.
 */
package com.elberia.tiduan.core.recognition.jumprope

enum class TiduanJumpRopeScaleSource(val rawValue: String) {
    FullBody("fullBody")
}
