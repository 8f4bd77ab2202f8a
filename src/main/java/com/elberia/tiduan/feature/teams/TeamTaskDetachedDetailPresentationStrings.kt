/*
 * Holds overridable text; submittedRecordText is the summary used when a record has no result
 * value.
 */
package com.elberia.tiduan.feature.teams

internal data class TeamTaskDetachedDetailPresentationStrings(
    val submittedRecordText: String = "已提交记录",
)
