/*
 * Groups flags, labels, an optional error message, cache usage rows and retention options into one
 * read-only value.
 */
package com.elberia.tiduan.feature.profile

/**
 * Equality and copy are generated from all fields, so a changed field yields an unequal value;
 * errorMessage is the only field allowed to be null.
 */
data class TiduanCacheDetailPresentation(
    val cleanupEnabled: Boolean,
    val cleanupIsWorking: Boolean,
    val cleanupTitle: String,
    val errorMessage: String?,
    val rawVideoFooter: String,
    val rawVideoSectionTitle: String,
    val retentionEnabled: Boolean,
    val retentionOptions: List<TiduanCacheRetentionOptionPresentation>,
    val retentionRowTitle: String,
    val retentionRowValue: String,
    val retentionSelectionTitle: String,
    val showInitialLoading: Boolean,
    val title: String,
    val usageRows: List<TiduanCacheUsageRowPresentation>,
    val usageSectionTitle: String
)
