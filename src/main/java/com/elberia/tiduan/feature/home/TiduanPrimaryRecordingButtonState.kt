package com.elberia.tiduan.feature.home

/** 主按钮的状态快照。 */
data class TiduanPrimaryRecordingButtonState(
    val isActionEnabled: Boolean,
    val title: String,
    val visualRole: TiduanPrimaryRecordingButtonVisualRole,
)
