/*
 * Builds the report-reason serializer from the shared unknown-enum serializer base by giving it a
 * name, a map from each wire string to its constant, and unknown as the fallback value.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

/**
 * A reason added to the enum also needs an entry in this map to get a wire string here; unknown
 * stays out of the map.
 */
object TiduanReportReasonSerializer : TiduanUnknownEnumSerializer<TiduanReportReason>(
    "TiduanReportReason",
    mapOf(
        "false_or_cheating" to TiduanReportReason.false_or_cheating,
        "inappropriate_content" to TiduanReportReason.inappropriate_content,
        "harassment" to TiduanReportReason.harassment,
        "privacy" to TiduanReportReason.privacy,
        "spam" to TiduanReportReason.spam,
        "other" to TiduanReportReason.other
    ),
    TiduanReportReason.unknown
)
