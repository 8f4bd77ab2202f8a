/*
 * Builds display text for report reasons and for the current user's report on an exercise record.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordCurrentUserReportView
import com.elberia.tiduan.core.tiduan.TiduanReportReason

/**
 * Maps each reason to a short label, and other and unknown share one label.
 */
fun TiduanReportReason.profileRecordReportReasonText(): String = when (this) {
    TiduanReportReason.false_or_cheating -> "虚假或作弊"
    TiduanReportReason.inappropriate_content -> "不当内容"
    TiduanReportReason.harassment -> "骚扰"
    TiduanReportReason.privacy -> "隐私问题"
    TiduanReportReason.spam -> "垃圾内容"
    TiduanReportReason.other, TiduanReportReason.unknown -> "其他"
}

/**
 * Output is always a reason line, then an optional detail line, then a status line, joined by
 * newlines. Detail is trimmed and dropped when null or blank, so a detail of "  " gives two lines.
 */
fun TiduanExerciseRecordCurrentUserReportView.profileRecordCurrentUserReportText(): String {
    val lines = mutableListOf<String>()
    lines += "原因：${reason.profileRecordReportReasonText()}"
    detail?.trim()?.takeIf(String::isNotEmpty)?.let { lines += "说明：$it" }
    lines += "状态：$status"
    return lines.joinToString("\n")
}
