/*
 * Reasons a report can carry, read and written through a custom serializer rather than the default
 * enum one.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = TiduanReportReasonSerializer::class)
enum class TiduanReportReason {
    false_or_cheating,
    inappropriate_content,
    harassment,
    privacy,
    spam,
    other,
    /**
     * The serializer's name map has no entry for this value; the serializer receives it as a
     * separate fallback argument.
     */
    unknown;
}
