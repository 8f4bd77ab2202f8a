/*
 * Three visual roles the primary recording button state can take.
 */
package com.elberia.tiduan.feature.home

enum class TiduanPrimaryRecordingButtonVisualRole {
    DisabledProgress,
    ManualStop,
    Start,
}
