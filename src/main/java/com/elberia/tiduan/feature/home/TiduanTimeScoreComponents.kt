package com.elberia.tiduan.feature.home

/** 时间分数各段（百分秒精度） */
data class TiduanTimeScoreComponents(
    val hours: Int,
    val minutes: Int,
    val seconds: Int,
    val centiseconds: Int,
)
