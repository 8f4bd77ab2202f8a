package com.elberia.tiduan.feature.app

/**
 * Its fields match TiduanAppUiState's.
 */
internal data class TiduanAppOperationState(
    val accountDeletionErrorMessage: String? = null,
    val isRestoringAccountDeletion: Boolean = false,
)
