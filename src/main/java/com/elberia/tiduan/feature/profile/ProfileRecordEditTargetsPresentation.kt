/*
 * Groups target candidates with a loading flag, an optional error, and title, empty and loading
 * texts.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordEditTargetsPresentation(
    val candidates: List<ProfileRecordEditTargetCandidatePresentation>,
    val emptyText: String,
    val errorMessage: String?,
    val isLoading: Boolean,
    val loadingText: String,
    val title: String,
)
